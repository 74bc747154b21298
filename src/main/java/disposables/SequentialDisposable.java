package disposables;

import java.util.concurrent.atomic.AtomicReference;

import rx.Disposable;

/**
 * Holds one Disposable at a time in an atomic reference.
 */
public final class SequentialDisposable extends AtomicReference<Disposable> implements Disposable {

    /**
     * No separate flag exists, so disposal is judged only from the currently held reference.
     */
    public boolean isDisposed() {
        return DisposableHelper.isDisposed(get());
    }

    /**
     * Atomically replaces the current Disposable with the next Disposable.
     * @param next the next Disposable to set
     * @return the result of the replacement
     */
    public boolean replace(Disposable next) {
        return DisposableHelper.replace(this, next);
    }

    @Override
    public void dispose() {
        // Acts on this same atomic reference, so dispose and replace compete for one slot.
        DisposableHelper.dispose(this);
    }
}
