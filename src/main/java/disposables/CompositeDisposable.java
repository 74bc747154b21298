/*
 * Tracks a group of Disposables so they can be released together. add stores each item in a list
 * created on first use, remove takes one out without disposing it, delete removes it and then
 * disposes it, and dispose closes the group once and disposes every item it held. The volatile
 * flag is read before and again inside the object's lock, so calls made after disposal return
 * without locking.
 */
package disposables;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import errors.FatalErrors;
import rx.Disposable;
import rx.DisposableGroup;
import util.ThrowableUtils;

/**
 * A disposable container that can hold onto multiple other Disposables.
 */
public final class CompositeDisposable implements Disposable, DisposableGroup {

    /**
     * Null until the first add and again after dispose; the LinkedList may hold the same
     * Disposable twice, and remove drops only its first occurrence.
     */
    List<Disposable> resources;

    volatile boolean disposed;

    @Override
    public boolean remove(Disposable d) {
        Objects.requireNonNull(d, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List<Disposable> set = resources;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean delete(Disposable d) {
        if (remove(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(Disposable d) {
        Objects.requireNonNull(d , "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> set = resources;
                    if (set == null) {
                        set = new LinkedList<>();
                        resources = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // disposed at this point
        d.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            disposed = true;
            set = resources;
            // Clearing the list under the lock makes a later add see disposed and dispose its own
            // item; the held items are disposed after the lock is released.
            resources = null;
        }

        disposeAll(set);
    }

    void disposeAll(List<Disposable> set) {
        if (set == null) {
            return;
        }

        List<Throwable> errors = null;

        for (Disposable o : set) {
            try {
                o.dispose();
            } catch (Throwable ex) {
                // Every item is still attempted even if earlier ones threw; a single failure goes
                // through ThrowableUtils.wrapOrThrow, while two or more are thrown together as one
                // CompositeException.
                FatalErrors.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ThrowableUtils.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }
}
