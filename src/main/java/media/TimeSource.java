package media;

/** The clock that a meter reads. */
public final class TimeSource {
}
