/*
 * Delivers one error to a MainThreadResult's target: the constructor keeps the code, message and
 * details, and run passes them unchanged to error on owner.target, which is read when run executes
 * rather than when the task is built.
 */
package app.bridge;

/** Hands an error to the result that a MainThreadResult wraps. */
public final class ErrorTask implements Runnable {
    public final MainThreadResult owner;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;
    public final int kind;

    public ErrorTask(MainThreadResult owner, String errorCode, String errorMessage, Object errorDetails, int kind) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.target.error(errorCode, errorMessage, errorDetails);
    }
}
