/*
 * Wraps a MethodChannel.Result so that success, error and notImplemented each post a task to a
 * Handler on the main Looper rather than acting on the calling thread. The constructor stores the
 * wrapped result and builds that Handler. Kind then picks which task class and numeric code each
 * callback posts. Every kind but 0 passes errorCode to a parameter check before an error is
 * posted.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;

/** Forwards each result call to the target on the main thread. */
public final class MainThreadResult implements MethodChannel.Result {
    public final MethodChannel.Result target;
    public final Handler handler;
    public final int kind;

    public MainThreadResult(MethodChannel.Result result, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.target = result;
                // Binding to Looper.getMainLooper() makes posted tasks run on the main thread,
                // whichever thread constructs this wrapper.
                this.handler = new Handler(Looper.getMainLooper());
                return;
            default:
            case 2:
                this.handler = new Handler(Looper.getMainLooper());
                this.target = result;
                return;
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.kind) {
            case 0:
                // post returns at once, so the caller does not wait for the wrapped result to be
                // called.
                handler.post(new ErrorTask(this, errorCode, errorMessage, errorDetails, 0));
                return;
            case 1:
                checks.NullChecks.checkParameter(errorCode, "errorCode");
                handler.post(new ErrorTask(this, errorCode, errorMessage, errorDetails, 1));
                return;
            default:
                checks.NullChecks.checkParameter(errorCode, "errorCode");
                handler.post(new ErrorTask(this, errorCode, errorMessage, errorDetails, 4));
                return;
        }
    }

    @Override
    public void success(final Object result) {
        switch (this.kind) {
            case 0:
                handler.post(new ValueTask(this, result, 0));
                return;
            case 1:
                handler.post(new ValueTask(this, result, 6));
                return;
            default:
                handler.post(new ValueTask(this, result, 24));
                return;
        }
    }

    @Override
    public void notImplemented() {
        switch (this.kind) {
            case 0:
                // A null target throws here, on the calling thread, instead of inside the posted
                // task.
                Objects.requireNonNull(target);
                handler.post(new TargetTask(target, 0));
                return;
            case 1:
                this.handler.post(new events.DispatchTask(this, 3));
                return;
            default:
                this.handler.post(new events.DispatchTask(this, 17));
                return;
        }
    }
}
