/*
 * A key and value pair, used for resource tags and per-record tags alike.
 */
package ixtario.apm.client.protocol;

public class Tag {
    public String key;
    public String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
