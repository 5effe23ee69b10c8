/*
 * Wraps one Context; ServiceFactory kind 1 returns one holding the factory's context.
 */
package device;

import android.content.Context;

/** Keeps a context. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
