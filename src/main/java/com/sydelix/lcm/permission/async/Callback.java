package com.sydelix.lcm.permission.async;

/**
 * The answer of an AsyncJob: a result, or the error that stopped it.
 */
public interface Callback<T> {
    void onResult(T result);

    void onError(Exception e);
}
