/*
 * Turns a failure callback into a call to TaskUtils. It keeps the task and completion source it
 * was created with and passes them, together with the exception, to completeExceptionallyIfFailed.
 */
package app.tasks;

import com.google.android.gms.tasks.d_2;

import app.callbacks.FailureCallback;

import app.completion.CompletionSource;

/**
 * Failure listener that hands the failure to TaskUtils.
 */
final class TaskFailureListener implements FailureCallback {

    private final d_2 task;
    private final CompletionSource completionSource;

    /**
     * Private, so new instances are made only through create.
     */
    private TaskFailureListener(
            d_2 task,
            CompletionSource completionSource) {
        this.task = task;
        this.completionSource = completionSource;
    }

    public static FailureCallback create(d_2 task, CompletionSource completionSource) {
        return new TaskFailureListener(task, completionSource);
    }

    @Override
    public void onFailure(Exception e) {
        TaskUtils.completeExceptionallyIfFailed(task, completionSource, e);
    }
}
