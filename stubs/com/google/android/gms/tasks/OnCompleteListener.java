// Stand-in for play-services-tasks' OnCompleteListener.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Called when a task completes, whether it succeeded or failed.
 */
public interface OnCompleteListener<T>
{
	void onComplete(@NonNull Task<T> task);
}
