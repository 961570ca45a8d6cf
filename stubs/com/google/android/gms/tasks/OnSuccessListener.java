// Stand-in for play-services-tasks' OnSuccessListener.
package com.google.android.gms.tasks;

/**
 * Called with the result when a task succeeds.
 */
public interface OnSuccessListener<T>
{
	void onSuccess(T result);
}
