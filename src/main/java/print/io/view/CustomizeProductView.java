/*
 * Renders a Space scaled and centred in the view. toView maps layer coordinates to view pixels;
 * onDraw uses it to paint each image layer's bitmap, cropped to fill its rectangle, plus a frame
 * and highlight, and findLayerAt uses it to hit-test screen points. initialize validates the space
 * on a new thread and reports to the listener, and the other methods fill or clear the bitmaps in
 * the layers' containers. The listener must be set first, since its style and callbacks are used
 * without null checks.
 */
package print.io.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;

/**
 * Draws the space being designed: background colour, each image layer's photo centre-cropped, frames and the highlight.
 */
public class CustomizeProductView extends View
{
	public interface Listener
	{
		Style createStyle();
		void onSpaceReady();
		void onLayersChanged();
		void onLoadFailed();
	}

	public interface Style
	{
		int getFrameColor();
		int getHighlightColor();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF rect = new RectF();
	private final Rect source = new Rect();
	private Listener listener;
	private Style style;
	private Space space;
	/**
	 * -2 marks that no colour was set, and onDraw then paints white; frameAlpha starts at 0, so
	 * frames over photos stay invisible until fadeIn.
	 */
	private int color = -2, frameAlpha;
	private Layer highlightedLayer;
	private String productPreviewBitmapUrl;

	public CustomizeProductView(Context context)
	{
		super(context);
	}

	public CustomizeProductView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void attach(Activity activity, RelativeLayout rootLayout)
	{
	}

	public void setCustomizeProductViewListener(Listener listener)
	{
		this.listener = listener;
		style = listener.createStyle();
	}

	public void initialize(final Space space, int color)
	{
		this.space = space;
		this.color = color;
		highlightedLayer = null;
		// The check runs on a new thread, so onSpaceReady and onLoadFailed are called off the main
		// thread, and postInvalidate is used because invalidate is for the UI thread only.
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				if (space.getWidth() <= 0 || space.getHeight() <= 0 || space.getLayers().isEmpty())
				{
					listener.onLoadFailed();
				} else
				{
					listener.onSpaceReady();
				}
				postInvalidate();
			}
		}).start();
	}

	public Space getSpace()
	{
		return space;
	}

	public void setLayerImage(Drawable drawable, GenericPhoto photo, Layer layer)
	{
		LayerImageContainer container = new LayerImageContainer();
		container.photoData = photo;
		// Any other drawable leaves the bitmap null, so the layer shows only its frame until
		// populateSubimagesById decodes the photo's file.
		if (drawable instanceof BitmapDrawable)
		{
			container.bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		layer.setContainer(container);
		invalidate();
		listener.onLayersChanged();
	}

	public Layer findLayerAt(PointF screenPoint)
	{
		int[] location = new int[2];
		// Subtracting the view's screen origin gives view coordinates: a touch at (300, 500) on a
		// view at (0, 200) tests (300, 300).
		getLocationOnScreen(location);
		for (Layer layer : space.getLayers(Layer.LayerType.IMAGE))
		{
			if (toView(layer, new RectF()).contains(screenPoint.x - location[0], screenPoint.y - location[1]))
			{
				return layer;
			}
		}
		return null;
	}

	public void setHighlightedLayer(Layer layer)
	{
		highlightedLayer = layer;
		invalidate();
	}

	public void clearHighlight()
	{
		setHighlightedLayer(null);
	}

	public void fadeIn()
	{
		frameAlpha = 255;
		invalidate();
	}

	public void fadeOut()
	{
		frameAlpha = 0;
		invalidate();
	}

	public void setProductPreviewBitmapUrl(String url)
	{
		productPreviewBitmapUrl = url;
	}

	public String getProductPreviewBitmapUrl()
	{
		return productPreviewBitmapUrl;
	}

	public void populateAllSubimages()
	{
		populateSubimagesById(-1);
	}

	/**
	 * Decodes the downloaded file of each held photo (-1: any) that has no bitmap yet.
	 */
	public void populateSubimagesById(int photoId)
	{
		File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		for (Layer layer : space.getLayers(Layer.LayerType.IMAGE))
		{
			LayerImageContainer container = layer.getContainer();
			// Containers that already hold a bitmap are skipped, so repeated calls decode only
			// what is missing; a photo without its "<id>.jpg" file keeps a null bitmap.
			if (container != null && container.photoData != null && container.bitmap == null
					&& (photoId == -1 || container.photoData.getId() == photoId))
			{
				File file = new File(dir, container.photoData.getId() + ".jpg");
				if (file.exists())
				{
					container.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
		}
		postInvalidate();
	}

	public void recycleBitmaps()
	{
		for (Layer layer : space.getLayers())
		{
			if (layer.getContainer() != null)
			{
				// Only the references are dropped, without Bitmap.recycle; the photo data stays,
				// so populateAllSubimages can decode the files again.
				layer.getContainer().bitmap = null;
			}
		}
	}

	// The layer's rectangle in the view, the space scaled to fit and centred.
	private RectF toView(Layer layer, RectF out)
	{
		// The smaller ratio makes the whole space fit: a 1000×400 view and a 200×200 space give
		// scale 2, so the space spans 400×400 at left 300 and top 0.
		float scale = Math.min(getWidth() / space.getWidth(), getHeight() / space.getHeight());
		float left = (getWidth() - space.getWidth() * scale) / 2;
		float top = (getHeight() - space.getHeight() * scale) / 2;
		out.set(left + layer.getX() * scale, top + layer.getY() * scale,
				left + (layer.getX() + layer.getWidth()) * scale, top + (layer.getY() + layer.getHeight()) * scale);
		return out;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(color == -2 ? Color.WHITE : color);
		if (space == null || space.getWidth() <= 0 || space.getHeight() <= 0)
		{
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		for (Layer layer : space.getLayers(Layer.LayerType.IMAGE))
		{
			toView(layer, rect);
			LayerImageContainer container = layer.getContainer();
			Bitmap bitmap = container == null ? null : container.bitmap;
			// setColor also resets the alpha to the colour's own, so only frames over a bitmap
			// take frameAlpha, and the highlight below keeps its colour's alpha.
			paint.setColor(style.getFrameColor());
			if (bitmap != null)
			{
				// Centre crop: the largest part of the bitmap with the layer's aspect ratio.
				float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
				// For a 400×200 rect and a 1000×1000 bitmap, scale is max(0.4, 0.2) = 0.4, so the
				// source is 1000×500 starting at top 250, the middle band.
				int width = (int) (rect.width() / scale), height = (int) (rect.height() / scale);
				int left = (bitmap.getWidth() - width) / 2, top = (bitmap.getHeight() - height) / 2;
				source.set(left, top, left + width, top + height);
				canvas.drawBitmap(bitmap, source, rect, null);
				paint.setAlpha(frameAlpha);
			}
			canvas.drawRect(rect, paint);
			if (layer == highlightedLayer)
			{
				paint.setColor(style.getHighlightColor());
				canvas.drawRect(rect, paint);
			}
		}
	}
}
