package com.jalnorel.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;

public class GraphicsUtils {

	/**
	 * Scales the decoded image to height h and a width of h times its aspect ratio, then pads left
	 * and right to centre it in a w-wide slot.
	 */
	public static ImageView getThumbnailImageView(ImageView image, byte[] binaryjpegdata, int w, int h){

		// decodeByteArray returns null for data it cannot decode, which makes bmp.getWidth() throw
		// here.
		Bitmap bmp = BitmapFactory.decodeByteArray(binaryjpegdata, 0, binaryjpegdata.length);

		Float width  = (float) bmp.getWidth();
		Float height = (float) bmp.getHeight();
		Float ratio = width / height;
		// Example: a 300x400 image with w=100, h=80 gives ratio 0.75 and a 60x80 bitmap, so the
		// padding is 20.
		bmp = Bitmap.createScaledBitmap(bmp, (int)(h * ratio), h, true);

		int padding = (w - bmp.getWidth()) / 2;

		image.setPadding(padding, 0, padding, 0);
		image.setImageBitmap(bmp);

		return image;
	}

	/**
	 * Returns the largest power of two that, halving both sides, keeps them at or above the
	 * requested size; 1 when the image already fits.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 2000x1000 image with 250x250 requested halves to 1000x500, and the loop stops
		// at 4, giving 500x250.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	/**
	 * Decodes bounds first so the sample size is chosen before any pixels are allocated; width is
	 * used as both required width and height.
	 */
	public static Bitmap DecodeBitmap(byte[] data, int width) {

		Bitmap newbitmap = null;

		try {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set this call fills only outWidth and outHeight and returns
			// no bitmap.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// Calculate inSampleSize
			final BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = calculateInSampleSize(options, width, width);

			options2.inDither = false;
			options2.inPurgeable = true;
			options2.inInputShareable = true;

			newbitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options2);
		}
		catch(Exception e) {
			// Decoding failures yield null.
		}

		return newbitmap;
	}


	/**
	 * offset and length are ignored; the whole array is always decoded.
	 */
	public static Bitmap scaleBitmapOnWidth(byte[] data, int offset, int length, int reqwidth) {

		return DecodeBitmap(data, reqwidth);
	}


	/**
	 * reqwidth is ignored and no scaling is applied.
	 */
	public static Bitmap scaleBitmapOnWidthNoDecode(byte[] data, int reqwidth) {

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}



	/**
	 * A disabled state takes priority over selected; otherwise any previous colour filter is
	 * cleared.
	 */
	public static Drawable getDrawable(Context context, int drawable, boolean selected, boolean enabled) {

		Drawable image = ResourcesCompat.getDrawable(context.getResources(), drawable, context.getTheme());

		if (!enabled)
			image.setColorFilter(Color.parseColor("#CCCCCC"), PorterDuff.Mode.SRC_ATOP);
		else
			if (selected)
				image.setColorFilter(Color.parseColor("#3f51b5"), PorterDuff.Mode.SRC_ATOP);
			else
				image.setColorFilter(null);

		return image;
	}


	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, String image) {

		Resources res = context.getResources();
		// getIdentifier returns 0 when no drawable has that name, and getDrawable then throws.
		int drawable = res.getIdentifier(image, "drawable", context.getPackageName());

		return res.getDrawable(drawable);
	}


	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15.
	 */
	public static int dip(float density, int dip){

		return (int) (((float)dip * density) + 0.5f);
	}
}
