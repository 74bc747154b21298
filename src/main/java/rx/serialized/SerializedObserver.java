/*
 * Serializes signals from possibly concurrent callers into one downstream Observer. A caller that
 * finds no emission in progress sets emitting under the lock and delivers directly. Callers
 * arriving meanwhile append their signal to queue instead, and the emitting thread drains that
 * queue in drainLoop after its onNext. onSubscribe must run before dispose or a null onNext, since
 * both call upstream.dispose().
 */
package rx.serialized;

import core.Observer;

import disposables.Disposable;

import disposables.DisposableHelper;

import plugins.RxJavaPlugins;

import util.AppendOnlyLinkedArrayList;
import util.ExceptionHelper;
import util.NotificationLite;

/**
 * Wraps another Observer and makes sure only one thread at a time is calling the 
 * Observer methods.
 */
public final class SerializedObserver<T> implements Observer<T>, Disposable {

    final Observer<? super T>                     downstream;

    final boolean delayError;

    Disposable upstream;

    /**
     * True while one thread owns delivery to downstream; read and written under this object's
     * lock.
     */
    boolean                                              emitting;

    /** Set once a terminal event has been received or the observer was disposed. */
    volatile boolean                                     done;

    /**
     * Created lazily with capacity hint 4, only when a signal arrives during an emission; null
     * means nothing is pending.
     */
    AppendOnlyLinkedArrayList<Object> queue;

    public SerializedObserver(Observer<? super T> actual) {
        this(actual, false);
    }

    public SerializedObserver(Observer<? super T> actual, boolean delayError) {
        this.downstream = actual;
        this.delayError = delayError;
    }

    
    @Override
    public void onComplete() {
        // Unlocked early exit for the finished case; the check is repeated under the lock because
        // another thread may terminate in between.
        if (done) {
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList(4);
                    queue = q;
                }
                // done stays false here, and the completion reaches downstream when the emitting
                // thread drains the queue.
                q.add(NotificationLite.complete());
                return;
            }

            done = true;
            emitting = true;
        }

        downstream.onComplete();
    }

    @Override
    public void onError(Throwable e) {
        if (done) {
            // Errors arriving after termination are passed to RxJavaPlugins.onError rather than to
            // downstream.
            RxJavaPlugins.onError(e);
            return;
        }
        boolean reportError;
        synchronized (this) {
            if (done) {
                reportError = true;
            } else
            if (emitting) {
                done = true;
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList(4);
                    queue = q;
                }
                Object err = NotificationLite.error(e);
                // With delayError the error waits behind the queued items; otherwise setFirst puts
                // it at the head, so it reaches downstream ahead of pending onNext values.
                if (delayError) {
                    q.add(err);
                } else {
                    q.setFirst(err);
                }
                return;
            } else {
                done = true;
                emitting = true;
                reportError = false;
            }
        }

        if (reportError) {
            RxJavaPlugins.onError(e);
            return;
        }

        downstream.onError(e);
    }

    @Override
    public void onNext(T t) {
        if (done) {
            return;
        }
        // A null item breaks the protocol: upstream is disposed and the observer terminates with a
        // NullPointerException instead.
        if (t == null) {
            upstream.dispose();
            onError(ExceptionHelper.createNullPointerException("onNext called with a null value."));
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                AppendOnlyLinkedArrayList<Object> q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList(4);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }

            emitting = true;
        }

        downstream.onNext(t);

        // Delivers anything other threads queued during downstream.onNext before emitting is
        // released.
        drainLoop();
    }

    @Override
    public void dispose() {
        // Setting done first makes later signals return at their first check.
        done = true;
        upstream.dispose();
    }

    @Override
    public void onSubscribe(Disposable d) {
        // upstream is replaced and downstream informed only when validate accepts d.
        if (DisposableHelper.validate(upstream, d)) {
            upstream = d;
            downstream.onSubscribe(this);
        }
    }
    
    void drainLoop() {
        for (;;) {
            AppendOnlyLinkedArrayList<Object> q;
            synchronized (this) {
                // Taking the whole queue and nulling it under the lock lets other threads start a
                // fresh queue while this batch is delivered outside the lock.
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }

            // A true result from accept stops draining and leaves emitting set, so no thread
            // resumes delivery.
            if (q.accept(downstream)) {
                return;
            }
        }
    }
}
