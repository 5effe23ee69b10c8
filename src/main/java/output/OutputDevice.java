package output;

/** The audio output that capabilities are read for; passed along only. */
public final class OutputDevice {
}
