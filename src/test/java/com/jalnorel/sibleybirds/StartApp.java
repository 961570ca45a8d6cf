package com.jalnorel.sibleybirds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README, not a test (the build's test run leaves it out): starts the app under
 * Robolectric as its host would, prints what the screen shows and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	/**
	 * Printing runs in a test method only so the runner starts the app; nothing is asserted.
	 */
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Sample.start();

		System.out.println("Title:    " + activity.getActionBar().getTitle());
		System.out.println("Subtitle: " + activity.getActionBar().getSubtitle());

		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		System.out.println("Drawer (opened once as a hint):");
		// A null convertView makes the adapter build a fresh row for each index.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			System.out.println("  " + rowText(drawer.getAdapter().getView(i, null, drawer)));

		// The hint closes the drawer after a second
		Thread.sleep(1500);
		Sample.idle();

		ListView list = (ListView) activity.findViewById(R.id.search_list);
		ListAdapter adapter = list.getAdapter();
		System.out.println("List (" + adapter.getCount() + " rows):");
		// At most the first five rows are printed; the count in the heading covers all of them.
		for (int i = 0; i < Math.min(adapter.getCount(), 5); i++)
			System.out.println("  " + rowText(adapter.getView(i, null, list)));

		View screen = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; the target folder must already exist or the stream
		// throws FileNotFoundException.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	/**
	 * The shown texts of a row, in order, separated by " | "
	 */
	private static String rowText(View view)
	{
		StringBuilder text = new StringBuilder();
		appendText(view, text);
		return text.toString();
	}

	private static void appendText(View view, StringBuilder text)
	{
		// Invisible and gone views, and everything under them, add no text.
		if (view.getVisibility() != View.VISIBLE)
			return;

		// Empty texts are skipped so no empty field shows between separators.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
		else if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				appendText(((android.view.ViewGroup) view).getChildAt(i), text);
	}
}
