/*
 * A test on one item, true when the item passes.
 */
package com.altero.pugpig.util;

public interface Predicate<T> {
    boolean test(T item);
}
