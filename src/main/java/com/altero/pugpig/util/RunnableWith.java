/*
 * A callback run with one value, such as a check's result.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
    void run(T arg);
}
