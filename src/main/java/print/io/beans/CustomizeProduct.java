package print.io.beans;

import java.io.Serializable;
import java.util.List;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;

/**
 * A product's design: one space per side or page.
 */
public class CustomizeProduct implements Serializable
{
	private final List<Space> spaces;

	public CustomizeProduct(List<Space> spaces)
	{
		this.spaces = spaces;
	}

	public List<Space> getSpaces()
	{
		return spaces;
	}

	/**
	 * Drops the decoded photos, keeping which photo each layer holds.
	 */
	public void stripBitmaps()
	{
		for (Space space : spaces)
		{
			for (Layer layer : space.getLayers())
			{
				if (layer.getContainer() != null)
				{
					layer.getContainer().bitmap = null;
				}
			}
		}
	}
}
