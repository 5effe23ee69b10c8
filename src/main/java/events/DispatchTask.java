package events;

import app.bridge.MainThreadResult;

/** Tells the result that a MainThreadResult wraps that the method is not implemented. */
public final class DispatchTask implements Runnable {
    public final MainThreadResult owner;
    public final int kind;

    public DispatchTask(MainThreadResult owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.target.notImplemented();
    }
}
