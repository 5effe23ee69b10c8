package app.platform;

import android.util.Log;

import java.util.ArrayList;

/** Builds the error reply of a message channel. */
public final class ErrorReply {
    private ErrorReply() {
    }

    /** [error class name, the error as text, its cause and stack trace]. */
    public static ArrayList wrapError(Throwable throwable) {
        ArrayList list = new ArrayList(3);
        list.add(throwable.getClass().getSimpleName());
        list.add(throwable.toString());
        list.add("Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
        return list;
    }
}
