/** Part of the stand-in for the native MediaPainter library: the registry that plays the library's side. */
package co.ralnovan.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps what the Java side handed to the library: the delegates given to Register/Create, by their
 * generated delegate type, and the stand-in instances that Create/Register returned, by their
 * class. A run plays the library's part by taking a delegate and calling it, e.g.
 * {@code NativeEngine.delegate(NetworkDelegate.class).request("GET", url, headers, "", handler)}.
 */
public final class NativeEngine {
    private static final Map<Class<?>, Object> delegates = new LinkedHashMap<>();
    private static final Map<Class<?>, Object> standIns = new LinkedHashMap<>();

    private NativeEngine() {
    }

    /** Register/Create: keeps delegate under its type, replacing one registered before. */
    static synchronized <T> void register(Class<T> type, T delegate) {
        delegates.put(type, delegate);
    }

    /** Release: drops the delegate of that type. */
    static synchronized void release(Class<?> type) {
        delegates.remove(type);
    }

    /** Keeps a stand-in that Create/Register returns, as the latest of its class. */
    static synchronized <T> T created(T standIn) {
        standIns.put(standIn.getClass(), standIn);
        return standIn;
    }

    /** The delegate registered for type, or null when none is. */
    public static synchronized <T> T delegate(Class<T> type) {
        return type.cast(delegates.get(type));
    }

    /** A copy of every registered delegate by type, in the order they were first registered. */
    public static synchronized Map<Class<?>, Object> delegates() {
        return new LinkedHashMap<>(delegates);
    }

    /** The latest stand-in of that class, e.g. standIn(MediaPainterStandIn.class), or null. */
    public static synchronized <T> T standIn(Class<T> type) {
        return type.cast(standIns.get(type));
    }

    /** Forgets every delegate, stand-in and recorded static call (between tests). */
    public static synchronized void reset() {
        delegates.clear();
        standIns.clear();
        ShadowTextEntryInterface.calls.clear();
    }
}
