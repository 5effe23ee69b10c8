package app.platform;

/** Thrown when a URL is to be launched while no activity is attached. */
public final class MissingActivityException extends RuntimeException {
    public MissingActivityException() {
        super("Launching a URL requires a foreground activity.");
    }
}
