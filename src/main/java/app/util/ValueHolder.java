package app.util;

/** Holder of a single fixed value. */
public class ValueHolder {
    /**
     * Set once in the constructor and never reassigned; it may be null.
     */
    private final Object value;

    public ValueHolder(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
