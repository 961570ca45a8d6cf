// Stand-in for play-services-tasks' OnFailureListener.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Called with the exception when a task fails.
 */
public interface OnFailureListener
{
	void onFailure(@NonNull Exception e);
}
