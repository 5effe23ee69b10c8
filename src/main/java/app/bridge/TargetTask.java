package app.bridge;

import io.flutter.plugin.common.MethodChannel;

/** Tells a result that the method is not implemented. */
public final class TargetTask implements Runnable {
    public final MethodChannel.Result target;
    public final int kind;

    public TargetTask(MethodChannel.Result target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        target.notImplemented();
    }
}
