/*
 * Wraps one ReentrantLock and its single Condition so threads can take the lock, wait for a change
 * and wake every waiter. Because Condition requires it, the caller must hold the lock for both
 * await and signalAll.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition. await() must be called with the lock held; an interrupt ends the
 * wait early and leaves the thread's interrupt flag set.
 */
public class ConditionLock {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void await() {
        try {
            condition.await();
        } catch (InterruptedException e) {
            // Restoring the flag lets the caller see the interrupt, because await itself returns
            // normally and looks the same as a signal.
            Thread.currentThread().interrupt();
        }
    }

    public void signalAll() {
        condition.signalAll();
    }
}
