// Stand-in for the Guardian's option library (not served here), used by the dirchooser library: a function with no result.
package com.gu.option;

public interface UnitFunction<T> {

    void apply(T value);
}
