// Stand-in for play-services-tasks' Task: a task that is already complete when it is made (the stand-ins do their work
// at the call) and hands its outcome to listeners posted on the main thread, as the real one does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an operation: either a value or the exception it failed with. Listeners are always
 * called later on the main thread, also when they are added after completion.
 */
public class Task<T>
{
	private final T result;
	private final Exception exception;

	Task(T result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	private boolean isSuccessful()
	{
		return exception == null;
	}

	/**
	 * Returns the result, or throws a RuntimeException wrapping the failure if the task failed.
	 */
	public T getResult()
	{
		// The real Task throws a RuntimeExecutionException here; this stub throws a plain
		// RuntimeException.
		if (exception != null)
			throw new RuntimeException(exception);
		return result;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener)
	{
		post(new Runnable()
		{
			public void run()
			{
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener)
	{
		if (isSuccessful())
		{
			post(new Runnable()
			{
				public void run()
				{
					listener.onSuccess(result);
				}
			});
		}
		return this;
	}

	public Task<T> addOnFailureListener(final OnFailureListener listener)
	{
		if (!isSuccessful())
		{
			post(new Runnable()
			{
				public void run()
				{
					listener.onFailure(exception);
				}
			});
		}
		return this;
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
