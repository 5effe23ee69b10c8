package inject;

/** Hands out an object. */
public interface Factory {
    Object get();
}
