package core;

/** A component of the given kind. */
public final class Component {
    public final int kind;

    public Component(int kind) {
        this.kind = kind;
    }
}
