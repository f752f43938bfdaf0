package unnamed;

import android.graphics.Color;

import print.io.view.CustomizeProductView;

/**
 * The product view's plain look: grey layer frames, a light blue highlight.
 */
public class DefaultViewStyle implements CustomizeProductView.Style
{
	@Override public int getFrameColor()
	{
		return Color.GRAY;
	}

	@Override public int getHighlightColor()
	{
		return 0xFF4FC3F7;
	}
}
