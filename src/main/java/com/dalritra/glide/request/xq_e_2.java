/*
 * Pairs two child requests under a lock object supplied by the caller. hy_d() starts them in
 * order, and each child reports back through hy_d(request) on success or xq_e(request) on failure.
 * Only xq_f's outcome is passed up to the parent xq_d. The permission checks hy_e(request),
 * hy_f(request) and xq_d(request) combine the parent's answer with which child is asking. The
 * status queries read only xq_f's state, hy_e.
 */
package com.dalritra.glide.request;

import q.xq_f_2;

/**
 * Coordinates two requests: {@link #hy_d} is started first and is cleared once {@link #xq_f}
 * succeeds before it completes; the state reported by this coordinator is that of {@link #xq_f}.
 */
public final class xq_e_2 implements RequestCoordinator, xq_f_2 {

    /**
     * Every method except the constructor and xq_f(request) synchronizes on this object, so hy_f,
     * hy_e and a are only touched while it is held.
     */
    public final Object xq_e;
    /**
     * May be null; each permission check then treats the parent as allowing, and results go no
     * further.
     */
    public final RequestCoordinator xq_d;
    /**
     * Both children must be set before clear(), xq_f(), xq_d() or hy_d() runs, since those
     * dereference them without null checks.
     */
    public volatile xq_f_2 hy_d;
    public volatile xq_f_2 xq_f;
    // state of hy_d
    public RequestCoordinator.RequestState hy_f;
    // state of xq_f
    public RequestCoordinator.RequestState hy_e;
    // true while hy_d() runs; clear() resets it so the second request is not started
    public boolean a;

    /**
     * Both states start CLEARED, so hy_f() returns true until hy_d() starts the second request.
     */
    public xq_e_2(Object lock, RequestCoordinator parent) {
        this.hy_f = RequestCoordinator.RequestState.CLEARED;
        this.hy_e = RequestCoordinator.RequestState.CLEARED;
        this.xq_e = lock;
        this.xq_d = parent;
    }

    @Override
    public final void clear() {
        synchronized (this.xq_e) {
            this.a = false;
            this.hy_e = RequestState.CLEARED;
            this.hy_f = RequestState.CLEARED;
            this.hy_d.clear();
            this.xq_f.clear();
        }
    }

    @Override
    public final void hy_d(xq_f_2 request) {
        synchronized (this.xq_e) {
            // Any request other than hy_d, even one equal to neither child, is recorded as xq_f
            // succeeding.
            boolean isThumbnail = request.equals(this.hy_d);
            if (!isThumbnail) {
                this.hy_e = RequestState.SUCCESS;
                // The parent hears of the success before hy_d is cleared.
                if (this.xq_d != null) {
                    this.xq_d.hy_d(this);
                }
                if (!this.hy_f.isComplete()) {
                    this.hy_d.clear();
                }
            } else {
                this.hy_f = RequestState.SUCCESS;
            }
        }

    }

    @Override
    public final boolean hy_e(xq_f_2 request) {
        synchronized (this.xq_e) {
            // Only xq_f can pass, and not while either child's own xq_d() is true.
            boolean parentAllows = this.xq_d == null || this.xq_d.hy_e(this);
            return parentAllows && request.equals(this.xq_f) && !this.xq_d();
        }
    }

    @Override
    public final boolean hy_f(xq_f_2 request) {
        synchronized (this.xq_e) {
            boolean parentAllows = this.xq_d == null || this.xq_d.hy_f(this);
            // Also refused while xq_f is PAUSED, which xq_f() sets for an incomplete request.
            return parentAllows && request.equals(this.xq_f) && this.hy_e != RequestState.PAUSED;
        }
    }

    @Override
    public final boolean xq_d(xq_f_2 request) {
        synchronized (this.xq_e) {
            boolean parentAllows = this.xq_d == null || this.xq_d.xq_d(this);
            // xq_f always passes its own check; any other request passes only until xq_f has
            // succeeded.
            return parentAllows && (request.equals(this.xq_f) || this.hy_e != RequestState.SUCCESS);

        }
    }

    @Override
    public final void xq_e(xq_f_2 request) {
        synchronized (this.xq_e) {
            // A failure from any request but xq_f is kept on hy_f and not reported to the parent.
            if (!request.equals(this.xq_f)) {
                this.hy_f = RequestState.FAILED;
                return;
            }
            this.hy_e = RequestState.FAILED;
            if (this.xq_d != null) {
                this.xq_d.xq_e(this);
            }
        }
    }

    @Override
    public final void xq_f() {
        synchronized (this.xq_e) {
            // Only incomplete children are marked PAUSED and paused; a completed child keeps its
            // state.
            if (!this.hy_f.isComplete()) {
                this.hy_f = RequestState.PAUSED;
                this.hy_d.xq_f();
            }
            if (!this.hy_e.isComplete()) {
                this.hy_e = RequestState.PAUSED;
                this.xq_f.xq_f();
            }
        }
    }

    @Override
    public final boolean hy_e() {
        synchronized (this.xq_e) {
            return this.hy_e == RequestState.SUCCESS;
        }
    }

    @Override
    public final boolean hy_f() {
        synchronized (this.xq_e) {
            return this.hy_e == RequestState.CLEARED;
        }
    }

    @Override
    public final boolean xq_d() {
        synchronized (this.xq_e) {
            // Asks the children directly instead of reading the stored states.
            return this.hy_d.xq_d() || this.xq_f.xq_d();
        }
    }

    @Override
    public final boolean isRunning() {
        synchronized (this.xq_e) {
            return this.hy_e == RequestState.RUNNING;
        }
    }

    @Override
    public final boolean xq_f(xq_f_2 request) {
        // Unlike the other methods, this takes no lock; each pair of children matches when both
        // are null or the child's own xq_f(request) accepts the other.
        if (!(request instanceof xq_e_2)) {
            return false;
        }
        xq_e_2 other = (xq_e_2) request;
        if (this.xq_f == null ? other.xq_f == null : this.xq_f.xq_f(other.xq_f)) {
            if (this.hy_d == null ? other.hy_d == null : this.hy_d.xq_f(other.hy_d)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final RequestCoordinator xq_e() {
        synchronized (this.xq_e) {
            // Walks up to the topmost coordinator, or returns this when there is no parent.
            return this.xq_d != null ? this.xq_d.xq_e() : this;
        }
    }

    @Override
    public final void hy_d() {
        synchronized (this.xq_e) {
            this.a = true;
            try {
                // hy_d is skipped once xq_f has succeeded or while hy_d is already RUNNING; a
                // repeat call with both RUNNING restarts neither.
                if (this.hy_e != RequestState.SUCCESS && this.hy_f != RequestState.RUNNING) {
                    this.hy_f = RequestState.RUNNING;
                    this.hy_d.hy_d();
                }
                if (this.a && this.hy_e != RequestState.RUNNING) {
                    this.hy_e = RequestState.RUNNING;
                    this.xq_f.hy_d();
                }
            } finally {
                // Reset even if a child throws.
                this.a = false;
            }
        }
    }
}
