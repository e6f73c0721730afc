package com.brivofen.android.ottplayer.backend.service;

import net.jodah.failsafe.AsyncExecution;

/**
 * A callback that ends or retries a Failsafe asynchronous execution. Subclasses call complete on
 * success and retry on failure; the retry policy decides whether the failure is retried.
 */
public abstract class FailsafeWrapperCallback<T> implements ARestService.WrapperCallback<T> {

    private final AsyncExecution execution;

    public FailsafeWrapperCallback(AsyncExecution execution) {
        this.execution = execution;
    }

    protected void complete() {
        execution.complete();
    }

    protected void complete(Object result) {
        execution.complete(result);
    }

    /**
     * Schedules another attempt when the policy retries this failure, otherwise ends the
     * execution with it.
     */
    protected void retry(Throwable t) {
        execution.retryOn(t);
    }
}
