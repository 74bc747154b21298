package disposables;

import collection.CombinedBatchQueue;
import observers.CompletionObserver;
import observers.ValueObserver;

/**
 * Always-empty, no-op instance with helpers that hand the singleton INSTANCE
 * to an observer before signalling it.
 */
public enum EmptyDisposable implements CombinedBatchQueue<Object> {

    INSTANCE,
    NEVER
    ;

    /**
     * Hands INSTANCE to the observer and then completes it.
     * @param observer the observer to complete
     */
    public static void complete(CompletionObserver<?> observer) {
        // onSubscribe must come before any terminal signal, so the observer always receives a
        // disposable first.
        observer.onSubscribe(INSTANCE);
        observer.onComplete();
    }

    /**
     * Hands INSTANCE to the observer and then signals the error to it.
     * @param e the error
     * @param observer the observer to error
     */
    public static void error(Throwable e, CompletionObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }
    /**
     * Hands INSTANCE to the observer and then signals the error to it.
     * @param e the error
     * @param observer the observer to error
     */
    public static void error(Throwable e, ValueObserver<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(e);
    }

    @Override
    public boolean offer(Object value) {
        // This instance never holds values, so nothing may be offered.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void dispose() {
        // no-op
    }

    @Override
    public Object take() {
        // always empty
        return null;
    }

    @Override
    public void clear() {
        // nothing to do
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int requestMode(int mode) {
        // Keeps only bit 2 of mode, e.g. 3 gives 2 and 1 gives 0.
        return mode & 2;
    }

}
