// Stand-in for play-services-tasks' Tasks: makes completed tasks for the other stand-ins.
package com.google.android.gms.tasks;

/**
 * Factory of tasks that are complete from the start.
 */
public final class Tasks
{
	private Tasks()
	{
	}

	public static <T> Task<T> forResult(T result)
	{
		return new Task<T>(result, null);
	}

	public static <T> Task<T> forException(Exception exception)
	{
		return new Task<T>(null, exception);
	}
}
