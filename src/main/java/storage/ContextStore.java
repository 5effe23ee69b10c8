/*
 * Wraps one Context; ServiceFactory kind 3 returns one holding the factory's context.
 */
package storage;

import android.content.Context;

/** Keeps a context. */
public final class ContextStore {
    public final Context context;

    public ContextStore(Context context) {
        this.context = context;
    }
}
