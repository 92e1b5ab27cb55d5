// Stand-in for the Guardian's option library (not served here), used by the dirchooser library: a value that may be absent.
package com.gu.option;

import java.util.NoSuchElementException;

/**
 * Holds one value, or none. A null value stands for none.
 */
public final class Option<T> {

    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    /** Some for a value, none for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    /** Throws NoSuchElementException on none. */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    /** Runs the function on the value; does nothing on none. */
    public void foreach(UnitFunction<? super T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
