package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a design's preview image as a PNG in the app's files and returns its path.
 */
public class PreviewStorage
{
	public static String savePreview(Context context, Bitmap bitmap, int productId) throws IOException
	{
		if (bitmap == null)
		{
			throw new IOException("No preview to save");
		}
		File file = new File(context.getFilesDir(), "preview_" + productId + "_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		if (!written)
		{
			throw new IOException("Preview not written");
		}
		return file.getAbsolutePath();
	}
}
