// Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 calls
// and which newer Android (the host here) no longer ships: a test on one value.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
