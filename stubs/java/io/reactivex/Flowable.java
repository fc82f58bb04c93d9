// Stand-in for RxJava 2's Flowable, as far as the J2ME engine stand-in hands one out: one item,
// read with blockingFirst.
package io.reactivex;

public final class Flowable<T> {
    private final T first;

    private Flowable(T first) {
        this.first = first;
    }

    /**
     * Null is accepted here, unlike RxJava 2, whose just throws NullPointerException for a null
     * item.
     */
    public static <T> Flowable<T> just(T item) {
        return new Flowable<T>(item);
    }

    public T blockingFirst() {
        return first;
    }
}
