/*
 * Logs a handful of events through SLF4J: a plain info with an argument, a warn carrying an MDC
 * entry and a key-value pair, an error with an exception, and a debug after a pause.
 */
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Example {
    public static void main(String[] args) throws Exception {
        Logger log = LoggerFactory.getLogger("shop.checkout");
        log.info("Order {} placed", 1001);
        MDC.put("customer.id", "c-42");
        log.atWarn().addKeyValue("items.left", 2).log("Stock is low");
        // Clearing here keeps customer.id off the error and debug events that follow.
        MDC.clear();
        log.error("Payment failed", new IllegalStateException("card declined"));
        Thread.sleep(1500);
        log.debug("Retrying payment");
        // Stopping the context flushes what is still queued.
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }
}
