// Stand-in for Google Play services' Task: an already-completed task (a result or an exception). The listeners are
// called at once when they apply; each add returns the task.
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (exception == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (exception != null)
			listener.onFailure(exception);
		return this;
	}
}
