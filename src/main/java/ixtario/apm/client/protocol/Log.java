/*
 * One log record as it appears in the logs array of a request; Jackson writes its public fields,
 * and the setters only assign them.
 */
package ixtario.apm.client.protocol;

import java.time.Instant;

public class Log {
    public Instant time;
    public String message;
    /**
     * The test expects 1 for trace, 2 debug, 3 info, 4 warn, 5 error and 7 for Level.ALL.
     */
    public byte severity;
    public Tag[] tags;

    public void setTime(Instant time) {
        this.time = time;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(byte severity) {
        this.severity = severity;
    }

    public void setTags(Tag[] tags) {
        this.tags = tags;
    }
}
