package app.bridge;

/** Hands a value to the result that a MainThreadResult wraps. */
public final class ValueTask implements Runnable {
    public final MainThreadResult owner;
    public final Object value;
    public final int kind;

    public ValueTask(MainThreadResult owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.target.success(value);
    }
}
