// Stand-in for Task of Google Play services tasks (GMS; not rebuilt): a finished call's result or
// error.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> errorType) throws X {
        if (error == null) {
            return result;
        }
        if (errorType.isInstance(error)) {
            throw errorType.cast(error);
        }
        throw new IllegalStateException(error);
    }
}
