/*
 * Runs the Logback appender against an in-process HTTP server. Each test writes an appender
 * configuration pointing at the server's free port, logs through the shared context and reads the
 * captured requests from a queue. A captured request is the API key, a space, then the body with
 * double quotes turned into single quotes, so expected text needs no escaping. The tests cover tag
 * and severity mapping, flushes caused by a full queue or by stopping, a missing API key, and a
 * refusing or unreachable service.
 */
package ixtario.apm.logback;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.status.Status;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class IxtarioApmAppenderTest {
    /**
     * Filled on the server's handler thread and drained by the test thread; poll with a timeout
     * lets a test wait for a flush.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    private final Logger logger = context.getLogger("shop");
    /**
     * Volatile because the handler thread reads it while a test changes it between requests.
     */
    private volatile int answer = 200;
    private HttpServer server;

    private void serve(int port) throws Exception {
        // Port 0 picks a free port; a later call with that port number restarts the server at the
        // same address the appender uses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/logs", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("X-API-Key") + " "
                    + new String(exchange.getRequestBody().readAllBytes()).replace('"', '\''));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    private void configure(String settings) throws Exception {
        serve(0);
        // Reset drops the appender and settings of any earlier test in the shared context, and
        // clearing statuses makes hasStatus see only this configuration's messages.
        context.reset();
        context.getStatusManager().clear();
        context.start();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(("<configuration><appender name='APM' "
                + "class='ixtario.apm.logback.IxtarioApmAppender'><baseUrl>http://127.0.0.1:"
                + server.getAddress().getPort() + "</baseUrl>" + settings + "</appender>"
                + "<root level='TRACE'><appender-ref ref='APM'/></root></configuration>").getBytes()));
    }

    /** Returns all requests until one holds the text. */
    private String await(String text) throws Exception {
        String seen = "";
        // Each poll waits up to 5 seconds, so a flush that never comes ends the loop with null and
        // fails; requests are joined so text split over several flushes is still found.
        for (String request; (request = requests.poll(5, TimeUnit.SECONDS)) != null; )
            if ((seen += request).contains(text))
                return seen;
        throw new AssertionError("no request with " + text);
    }

    private boolean hasStatus(int level, String text) {
        return context.getStatusManager().getCopyOfStatusList().stream()
                .anyMatch(s -> s.getLevel() == level && s.getMessage().startsWith(text));
    }

    @After
    public void tearDown() {
        context.stop();
        server.stop(0);
    }

    @Test
    public void shipsEventsWithTheirTagsOnEachFlush() throws Exception {
        configure("<apiKey>key</apiKey><flushIntervalSeconds>1</flushIntervalSeconds>"
                + "<resourceTag><key>service.name</key><value>shop</value></resourceTag>"
                + "<resourceTag><key>region</key><value>eu</value></resourceTag>");
        MDC.put("order", "42");
        logger.atWarn().addKeyValue("items", 3).log("order {} is late", 42);
        MDC.clear();
        logger.trace("t");
        logger.debug("d");
        logger.info("i");
        logger.error("e", new IllegalStateException("boom"));
        // Calling the appenders directly bypasses the level check, so an event at Level.ALL
        // reaches the appender.
        logger.callAppenders(new LoggingEvent("", logger, Level.ALL, "all", null, null));

        // The 'all' event is logged last, so the joined text should hold every event by then.
        String sent = await("'all'");
        // The time prefix '20 shows the Instant was written as ISO text, not as a number.
        assertTrue(sent, sent.startsWith("key {'resourceTags':[{'key':'service.name','value':'shop'},"
                + "{'key':'region','value':'eu'}],'logs':[{'time':'20"));
        for (String expected : new String[] {"'order 42 is late','severity':4", "'t','severity':1",
                "'d','severity':2", "'i','severity':3", "'e','severity':5", "'all','severity':7",
                "'thread.name','value':'" + Thread.currentThread().getName(), "'logger.name','value':'shop'",
                "'order','value':'42'", "'items','value':'3'", "'exception.message','value':'boom'",
                "'exception.type','value':'java.lang.IllegalStateException'", "'exception.stacktrace','value':'at "})
            assertTrue(expected, sent.contains(expected));
    }

    @Test
    public void fullQueueSendsAtOnceAndStopSendsTheRest() throws Exception {
        // One slot and a 60-second interval leave only a full queue or a stop to trigger a send.
        configure("<apiKey>key</apiKey><queueSize>1</queueSize><flushIntervalSeconds>60</flushIntervalSeconds>");
        assertTrue(hasStatus(Status.WARN, "No service name"));
        logger.info("first");
        logger.info("second");
        // poll without a timeout expects the request to have arrived already: the second event
        // found the queue full, so "first" was sent before logging returned.
        String sent = requests.poll();
        assertTrue(sent, sent.contains("first") && !sent.contains("second"));
        // No service.name resource tag was configured, so unknown_service stands in, with the
        // warning checked above.
        assertTrue(sent, sent.contains("{'key':'service.name','value':'unknown_service'}"));
        context.stop();
        assertTrue(requests.poll().contains("second"));
    }

    @Test
    public void withoutApiKeyNothingStartsOrIsSent() throws Exception {
        configure("");
        assertTrue(hasStatus(Status.ERROR, "No API key"));
        // The appender is still attached to the root logger, but it is not started.
        assertFalse(context.getLogger("ROOT").getAppender("APM").isStarted());
        logger.info("unsent");
        context.stop();
        // The 500 ms wait gives any late request time to arrive before concluding none was sent.
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void goesOnWhenTheServiceRefusesOrIsDown() throws Exception {
        configure("<apiKey>wrong</apiKey><flushIntervalSeconds>1</flushIntervalSeconds>");
        // Set after configuring, so the handler answers 401 to the next request.
        answer = 401;
        logger.info("refused");
        await("refused");
        await("'logs':[]"); // the 401 was answered

        int port = server.getAddress().getPort();
        server.stop(0);
        logger.info("unreachable");
        // Two seconds span at least one 1-second flush while nothing listens, so the "unreachable"
        // batch is attempted and dropped.
        Thread.sleep(2000);
        answer = 200;
        serve(port);
        logger.info("later");
        // The dropped record must not come back once the server answers again.
        assertFalse(await("later").contains("unreachable"));
    }
}
