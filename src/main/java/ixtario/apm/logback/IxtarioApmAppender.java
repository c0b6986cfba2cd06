/*
 * Buffers Logback events in a bounded queue and sends them in batches through IxtarioApmClient.
 * start() makes sure a service.name resource tag exists. If an API key is set, it then builds the
 * client, the queue and a one-thread scheduler that runs drainAndSend() every
 * flushIntervalSeconds. append() snapshots each event and queues it, flushing on the caller's
 * thread when the queue is full. stop() flushes once more before shutting the scheduler down.
 * drainAndSend() turns each event into a Log with message, severity and tags from thread, logger,
 * MDC, key-value pairs and exception.
 */
package ixtario.apm.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ixtario.apm.client.IxtarioApmClient;
import ixtario.apm.client.protocol.Log;
import ixtario.apm.client.protocol.Tag;

import org.slf4j.event.KeyValuePair;

public class IxtarioApmAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private String apiKey;
    private String baseUrl = "https://ingestion.apm.ixtario.io";
    private List<Tag> resourceTags = new CopyOnWriteArrayList<>();
    /**
     * Read when start() runs to size the queue, and again in drainAndSend() as the batch list's
     * starting capacity.
     */
    private int queueSize = 1000;
    private int flushIntervalSeconds = 2;

    /**
     * Shared by logging threads, which add events, and the flusher thread, which drains them.
     */
    private BlockingQueue<ILoggingEvent> pendingEvents;
    private IxtarioApmClient apmClient;
    private ScheduledExecutorService flusher;
    private ScheduledFuture<?> flushSchedule;

    @Override
    public void start() {
        Optional<Tag> serviceNameTag = resourceTags.stream()
                .filter(t -> t.key.equals("service.name"))
                .findFirst();

        // Runs before the API key check, so the default tag is added even when the appender then
        // refuses to start.
        if (serviceNameTag.isEmpty()) {
            addWarn("No service name specified in the Ixtario APM appender, defaulting to unknown_service");
            resourceTags.add(makeTag("service.name", "unknown_service"));
        }

        if (apiKey == null) {
            addError("No API key set for the Ixtario APM appender, the appender will not process any events");
            return;
        }

        // The client gets an array copy of the tags, so tags added later through addResourceTag
        // are not sent.
        apmClient = new IxtarioApmClient(baseUrl, apiKey, resourceTags.toArray(Tag[]::new));
        pendingEvents = new ArrayBlockingQueue<>(queueSize);
        flusher = Executors.newScheduledThreadPool(1);
        // The first flush runs one interval after start, then at a fixed rate; with the default of
        // 2 it runs at 2s, 4s, 6s and so on.
        flushSchedule = flusher.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                drainAndSend();
            }
        }, flushIntervalSeconds, flushIntervalSeconds, TimeUnit.SECONDS);

        // Reached only with an API key, so isStarted() stays false otherwise and stop() can skip
        // teardown.
        super.start();
    }

    @Override
    public void stop() {
        // Nothing was set up if start() bailed out early
        if (!isStarted()) {
            return;
        }
        // Sends whatever arrived since the last scheduled tick before the schedule is cancelled.
        drainAndSend();
        // Passing false lets a flush that is already running finish.
        flushSchedule.cancel(false);
        flusher.shutdown();
        super.stop();
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Fixes thread name and MDC now; the flusher thread formats the event later.
        event.prepareForDeferredProcessing();
        // offer() does not block; when the queue is full the logging thread drains it itself and
        // tries once more. The second offer's result is ignored.
        if (pendingEvents.offer(event) == false) {
            drainAndSend();
            pendingEvents.offer(event); // very unlikely but let's try to make this defensive as well
        }
    }

    private void drainAndSend() {
        // One drain can never hold more than the queue's capacity.
        ArrayList<ILoggingEvent> eventsToSend = new ArrayList<>(queueSize);
        pendingEvents.drainTo(eventsToSend);

        Log[] apmLogEvents = eventsToSend.stream()
                .map(event -> {
                    Log apmLog = new Log();
                    apmLog.setTime(event.getInstant());
                    apmLog.setMessage(event.getFormattedMessage());
                    apmLog.setSeverity(mapSeverity(event.getLevel()));

                    // Tag order is thread, logger, MDC, key-value pairs, then exception fields.
                    List<Tag> eventTags = new LinkedList<>();
                    eventTags.add(makeTag("thread.name", event.getThreadName()));
                    eventTags.add(makeTag("logger.name", event.getLoggerName()));

                    event.getMDCPropertyMap().forEach((key, value) -> {
                        // Entries with a null key or value are skipped, rather than stored as
                        // "null" by makeTag.
                        if (key != null && value != null)
                            eventTags.add(makeTag(key, value));
                    });

                    List<KeyValuePair> kvPairs = event.getKeyValuePairs();
                    if (kvPairs != null)
                        kvPairs.forEach(pair -> eventTags.add(makeTag(pair.key, String.valueOf(pair.value))));

                    IThrowableProxy throwable = event.getThrowableProxy();
                    if (throwable != null) {
                        // Only the frames of the top-level throwable are joined, one per line;
                        // causes are not followed.
                        String stackTrace = Arrays.stream(throwable.getStackTraceElementProxyArray())
                                .map(Object::toString)
                                .collect(Collectors.joining("\n"));

                        eventTags.add(makeTag("exception.type", throwable.getClassName()));
                        eventTags.add(makeTag("exception.message", throwable.getMessage()));
                        eventTags.add(makeTag("exception.stacktrace", stackTrace));
                    }

                    apmLog.setTags(eventTags.toArray(Tag[]::new));
                    return apmLog;
                })
                .toArray(Log[]::new);

        apmClient.postLogs(apmLogEvents);
    }

    private Tag makeTag(String key, String value) {
        Tag tag = new Tag();
        tag.setKey(key);
        // A null value is stored as the literal text "null".
        tag.setValue(value == null ? "null" : value);
        return tag;
    }

    /**
     * Maps TRACE through ERROR to 1 through 5; any other level, such as OFF or ALL, maps to 7.
     */
    private byte mapSeverity(Level level) {
        if (level == Level.INFO) return 3;
        if (level == Level.DEBUG) return 2;
        if (level == Level.WARN) return 4;
        if (level == Level.ERROR) return 5;
        if (level == Level.TRACE) return 1;

        return 7;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addResourceTag(Tag tag) {
        this.resourceTags.add(tag);
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setFlushIntervalSeconds(int flushIntervalSeconds) {
        this.flushIntervalSeconds = flushIntervalSeconds;
    }
}
