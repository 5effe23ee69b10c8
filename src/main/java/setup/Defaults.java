package setup;

/** Default settings; it has none of its own. */
public final class Defaults {
}
