package print.io.beans.producttemplate;

import android.graphics.Bitmap;

import java.io.Serializable;

import print.io.beans.GenericPhoto;

/**
 * The photo an image layer holds, with its decoded bitmap while the design is on screen.
 */
public class LayerImageContainer implements Serializable
{
	public GenericPhoto photoData;
	public transient Bitmap bitmap;

	public void copyFrom(LayerImageContainer other)
	{
		photoData = other.photoData;
		bitmap = other.bitmap;
	}
}
