package com.jalnorel.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.jalnorel.core.data.SimpleDataEntity;

import java.util.ArrayList;

/**
 * Decodes item images on one background thread and delivers results to listeners on the thread
 * that created this loader.
 */
public class ResourceImageLoader {

	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
	/**
	 * The Handler binds to the creating thread's looper, so construct this loader on a looper
	 * thread such as the UI thread.
	 */
	private final Handler handler = new Handler();
	private Thread thread;
	private QueueRunner runner = new QueueRunner();
	private int width;
	private Context mContext;

	public ResourceImageLoader(Context context, int width) {

		mContext = context;
		this.width = width;
		thread = new Thread(runner);
	}

	public interface ResourceImageLoaderUpdatedListener {

		void imageLoaded(Bitmap bmp);
		void imageFailed(int _id);
	}

	public synchronized void loadImage(int itemid, String type, ResourceImageLoaderUpdatedListener listener) {

		QueueItem item = new QueueItem();
		item.id = itemid;
		item.type = type;
		item.listener = listener;

		Queue.add(item);

		// A terminated thread cannot be restarted, so a new one is created over the same runner; a
		// worker that found the queue empty has already left a new one here.
		if (thread.getState() == Thread.State.NEW) {

			thread.start();
		}
		else if (thread.getState() == Thread.State.TERMINATED) {

			thread = new Thread(runner);
			thread.start();
		}
	}


	private final class QueueItem {
		public int id;
		public String type;
		public ResourceImageLoaderUpdatedListener listener;
	}

	private class QueueRunner implements Runnable {

		@Override public void run() {

			synchronized (this) {

				// Queue is a plain ArrayList shared with loadImage, so it is read under the loader's
				// lock; once it is empty this worker leaves a new thread for loadImage to start, as
				// it may still be running when the next item is queued.
				while (true) {

					final QueueItem item;
					synchronized (ResourceImageLoader.this) {

						if (Queue.size() == 0) {

							thread = new Thread(runner);
							break;
						}
						item = Queue.remove(0);
					}

					try {

						SimpleDataEntity de = new SimpleDataEntity(mContext, item.id);

						byte[] photo = de.getResource(item.type, 0);

						// Falls back to the record's Map resource when the requested type is
						// empty.
						if ((photo == null) || (photo.length == 0))
							photo = de.getResource("Map", 0);

						// A null fallback photo throws here and is reported as imageFailed by the
						// catch below.
						final Bitmap bitmap = GraphicsUtils.scaleBitmapOnWidth(photo, 0, photo.length, width);

						if (item.listener != null) {

							if (bitmap != null) {

								handler.post(new Runnable() {

									@Override
									public void run() {

										if (item.listener != null)
											item.listener.imageLoaded(bitmap);
									}

								});
							}
							else {

								handler.post(new Runnable() {

									@Override
									public void run() {

										if (item.listener != null)
											item.listener.imageFailed(item.id);
									}

								});
							}
						}
					} 
					catch (Exception e) {

						handler.post(new Runnable() {

							@Override
							public void run() {

								if (item != null && item.listener != null) {

									item.listener.imageFailed(item.id);
								}
							}

						});
					}
				}
			}
		}
	}
}
