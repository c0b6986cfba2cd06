/*
 * Sends a batch of log records to the ingestion endpoint as one JSON POST. The constructor fixes
 * the target URI, API key and resource tags, and postLogs puts the tags and the batch into a body
 * of the form {resourceTags, logs}. The header carries the key, and only the response status is
 * looked at.
 */
package ixtario.apm.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import ixtario.apm.client.protocol.Log;
import ixtario.apm.client.protocol.Tag;

public class IxtarioApmClient {
    /**
     * Shared by every client; JavaTimeModule lets Instant be written, and disabling timestamps
     * makes it ISO-8601 text instead of a number.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final URI logsUri;
    private final String apiKey;
    private final Tag[] resourceTags;

    public IxtarioApmClient(String baseUrl, String apiKey, Tag[] resourceTags) {
        this.logsUri = URI.create(baseUrl + "/v1/logs");
        this.apiKey = apiKey;
        this.resourceTags = resourceTags;
    }

    // Throws nothing, or the appender's scheduled flush would stop: a failed batch is dropped.
    public void postLogs(Log[] logs) {
        try {
            ObjectNode body = MAPPER.createObjectNode();
            // putPOJO holds the arrays unconverted; they are turned into JSON only by
            // writeValueAsBytes below, from the public fields of Tag and Log.
            body.putPOJO("resourceTags", resourceTags);
            body.putPOJO("logs", logs);
            HttpRequest request = HttpRequest.newBuilder(logsUri)
                    .header("X-API-Key", apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)))
                    .build();
            int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division accepts any 2xx: 204 / 100 is 2, while 401 / 100 is 4 and drops the
            // batch.
            if (status / 100 != 2)
                System.err.println("Ixtario APM answered " + status + ", " + logs.length + " logs dropped");
        } catch (Exception e) {
            System.err.println("Ixtario APM could not be reached, " + logs.length + " logs dropped: " + e);
        }
    }
}
