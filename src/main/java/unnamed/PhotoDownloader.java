/*
 * Downloads photos in list order on a new thread for each download call, and tells the listener
 * when it starts, how far each file has come and whether each photo ended as a decodable file.
 * Listener callbacks run on that background thread, so setListener must come before download.
 * pause, resume and release set volatile flags that the thread checks only between photos, so a
 * file already being copied finishes first. A file that already exists is not fetched again, only
 * checked.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import print.io.beans.GenericPhoto;

/**
 * Downloads photos one after another to <dir>/<id>.jpg on a background thread, reporting progress.
 */
public class PhotoDownloader
{
	public interface Listener
	{
		void onDownloaded(GenericPhoto photo, boolean success);
		void onStarted();
		void onProgress(GenericPhoto photo, int progress);
	}

	private final File dir;
	private Listener listener;
	/**
	 * Written by callers and read by the download thread; volatile so the changes are seen there.
	 */
	private volatile boolean paused, released;

	public PhotoDownloader(Context context, File dir)
	{
		this.dir = dir;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void download(List<GenericPhoto> photos)
	{
		// The copy keeps later changes to the caller's list out of the running download.
		final List<GenericPhoto> queue = new ArrayList<>(photos);
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				listener.onStarted();
				for (GenericPhoto photo : queue)
				{
					// Checks every 100 ms while paused; release also ends this wait, so a paused
					// download can stop.
					while (paused && !released)
					{
						SystemClock.sleep(100);
					}
					if (released)
					{
						return;
					}
					listener.onDownloaded(photo, fetch(photo));
				}
			}
		}).start();
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
	}

	public void release()
	{
		released = true;
	}

	// Copies the photo's URL to its file unless already there; true when the file decodes.
	private boolean fetch(GenericPhoto photo)
	{
		File file = new File(dir, photo.getId() + ".jpg");
		if (!file.exists())
		{
			try
			{
				URLConnection connection = new URL(photo.getUrl()).openConnection();
				// getContentLength is -1 when the server sends no length; progress then goes
				// straight from 0 to 100.
				long length = connection.getContentLength(), done = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				listener.onProgress(photo, 0);
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
					done += count;
					if (length > 0)
					{
						// Example: 4096 of 16384 bytes gives 25. done is a long, so 100 * done
						// does not overflow for large files.
						listener.onProgress(photo, (int) (100 * done / length));
					}
				}
				in.close();
				out.close();
				listener.onProgress(photo, 100);
			} catch (IOException e)
			{
				// Removes the partial file so a later run fetches it again instead of treating it
				// as present.
				file.delete();
				return false;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image size, without allocating pixels; a file that fails to decode gives
		// a width that is not positive.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth > 0)
		{
			return true;
		}
		// Deleting an undecodable file lets the next run fetch it again.
		file.delete();
		return false;
	}
}
