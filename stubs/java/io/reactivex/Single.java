// Stand-in for RxJava 2's Single, as far as the J2ME engine stand-in hands one out: a value or an
// error, read with blockingGet.
package io.reactivex;

public final class Single<T> {
    private final T value;
    private final Throwable error;

    private Single(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Single<T> just(T value) {
        return new Single<T>(value, null);
    }

    public static <T> Single<T> error(Throwable error) {
        return new Single<T>(null, error);
    }

    public T blockingGet() {
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        // An Error is wrapped here too, where RxJava 2's blockingGet rethrows an Error as is.
        if (error != null) throw new RuntimeException(error.getMessage(), error);
        return value;
    }
}
