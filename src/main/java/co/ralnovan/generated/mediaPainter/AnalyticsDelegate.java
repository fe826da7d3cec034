/*
 * Abstract analytics operations: events with string properties, user identification with
 * properties, and argument-free reset and flush.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.HashMap;

/**
 * Implementations are passed to AnalyticsInterface.Register.
 */
public abstract class AnalyticsDelegate {
    public abstract void track(String eventName, HashMap<String, String> eventProperties);

    public abstract void identify(String userId, HashMap<String, String> userProperties);

    public abstract void reset();

    public abstract void flush();
}
