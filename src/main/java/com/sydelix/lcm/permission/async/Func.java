package com.sydelix.lcm.permission.async;

/**
 * A function from one value to another, used to chain AsyncJobs.
 */
public interface Func<T, R> {
    R call(T value);
}
