package com.dalritra.glide.request;

import q.xq_f_2;

/**
 * The parent's side of a request: children ask it before they act and tell it when they finish.
 */
public interface RequestCoordinator {

    boolean xq_d(xq_f_2 request);

    boolean hy_e(xq_f_2 request);

    boolean hy_f(xq_f_2 request);

    void hy_d(xq_f_2 request);

    void xq_e(xq_f_2 request);

    RequestCoordinator xq_e();

    enum RequestState {
        RUNNING(false),
        PAUSED(false),
        CLEARED(false),
        SUCCESS(true),
        FAILED(true);

        private final boolean isComplete;

        RequestState(boolean isComplete) {
            this.isComplete = isComplete;
        }

        /** True only for the finished states, SUCCESS and FAILED. */
        public boolean isComplete() {
            return isComplete;
        }
    }
}
