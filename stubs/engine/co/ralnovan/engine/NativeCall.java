/** Part of the stand-in for the native MediaPainter library: one call a stand-in received or sent. */
package co.ralnovan.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A method name and its arguments, in the order given.
 */
public final class NativeCall {
    public final String method;
    public final List<Object> args;

    NativeCall(String method, Object... args) {
        this.method = method;
        this.args = Collections.unmodifiableList(Arrays.asList(args));
    }

    /** E.g. keyPressed(3, RETURN) or finishEditing(3, "text"): strings are quoted. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(method).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) text.append(", ");
            Object arg = args.get(i);
            text.append(arg instanceof String ? "\"" + arg + "\"" : arg);
        }
        return text.append(')').toString();
    }
}
