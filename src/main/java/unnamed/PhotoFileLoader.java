/*
 * Shows the placeholder, if one is given, at once; reads and decodes the image on a new background
 * thread; then posts the result to the main thread, where the view and the callback are touched.
 * Only on success does the view get the bitmap and pathOrUrl as its cache key. The callback, if
 * given, hears true or false either way. Any exception while reading or decoding gives no bitmap.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import print.io.imageloader.MyImageView;

/**
 * Loads a photo file or http(s) URL into a MyImageView off the main thread, scaled down to about a width.
 */
public class PhotoFileLoader
{
	public interface Callback
	{
		void onLoaded(boolean loaded);
	}

	public static void load(Context context, final String pathOrUrl, final MyImageView view,
			int placeholderResId, final int width, final Callback callback)
	{
		if (placeholderResId != 0)
		{
			view.setImageResource(placeholderResId);
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				final Bitmap bitmap = decode(pathOrUrl, width);
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						if (bitmap != null)
						{
							view.setImageBitmap(bitmap);
							view.setCacheKey(pathOrUrl);
						}
						if (callback != null)
						{
							callback.onLoaded(bitmap != null);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap decode(String pathOrUrl, int width)
	{
		try
		{
			// Strings starting with "http", https included, are opened as URLs; anything else as a
			// file path.
			InputStream in = pathOrUrl.startsWith("http")
					? new URL(pathOrUrl).openStream() : new FileInputStream(pathOrUrl);
			// The whole stream is held in memory so it can be decoded twice: once for the size,
			// once for the pixels.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, count);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles the sample size while one more halving would still reach width. Example:
			// outWidth 4000, width 1000 gives 2, then 4; 4000/8 is below 1000, so the image
			// decodes 1000 pixels wide. A width of 0 or less keeps the full size.
			while (width > 0 && options.outWidth / (2 * options.inSampleSize) >= width)
			{
				options.inSampleSize *= 2;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e)
		{
			return null;
		}
	}
}
