package com.sydelix.lcm.permission.async;

/**
 * A piece of work that answers its callback once, now or later.
 */
public abstract class AsyncJob<T> {

    public abstract void start(Callback<T> callback);

    /** A job that answers the given value at once. */
    public static <T> AsyncJob<T> wrapper(final T value) {
        return new AsyncJob<T>() {
            @Override
            public void start(Callback<T> callback) {
                callback.onResult(value);
            }
        };
    }

    /** Runs this job, then the job that the function makes of its result; errors pass through. */
    public <R> AsyncJob<R> flatMap(final Func<T, AsyncJob<R>> func) {
        final AsyncJob<T> source = this;
        return new AsyncJob<R>() {
            @Override
            public void start(final Callback<R> callback) {
                source.start(new Callback<T>() {
                    @Override
                    public void onResult(T result) {
                        func.call(result).start(callback);
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
            }
        };
    }
}
