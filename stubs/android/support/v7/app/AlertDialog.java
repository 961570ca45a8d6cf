// Stand-in for the support library's v7 AlertDialog: its Builder, building and showing the platform's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

/**
 * Holder of the support AlertDialog.Builder; the dialogs themselves are platform
 * android.app.AlertDialog instances.
 */
public class AlertDialog
{
	/**
	 * Hands every call on to a platform AlertDialog.Builder.
	 */
	public static class Builder
	{
		private final android.app.AlertDialog.Builder mBuilder;

		public Builder(Context context)
		{
			mBuilder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setTitle(CharSequence title)
		{
			mBuilder.setTitle(title);
			return this;
		}

		public Builder setTitle(int titleId)
		{
			mBuilder.setTitle(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			mBuilder.setMessage(message);
			return this;
		}

		public Builder setMessage(int messageId)
		{
			mBuilder.setMessage(messageId);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			mBuilder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			mBuilder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			mBuilder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
		{
			mBuilder.setAdapter(adapter, listener);
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
		{
			mBuilder.setOnDismissListener(onDismissListener);
			return this;
		}

		/**
		 * Builds the platform dialog and shows it.
		 */
		public android.app.AlertDialog show()
		{
			// This returns the platform dialog, unlike the support library, whose show() returns
			// its own AlertDialog.
			return mBuilder.show();
		}
	}
}
