package print.io.beans.producttemplate;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One layer of a space: its type and its rectangle in the space's units; an image layer holds a photo in its container.
 */
public class Layer implements Serializable
{
	public enum LayerType
	{
		IMAGE, TEXT
	}

	private final LayerType type;
	private final float x, y, width, height;
	private LayerImageContainer container;

	public Layer(JSONObject json)
	{
		type = "Image".equalsIgnoreCase(json.optString("Type")) ? LayerType.IMAGE : LayerType.TEXT;
		x = (float) json.optDouble("X");
		y = (float) json.optDouble("Y");
		width = (float) json.optDouble("Width");
		height = (float) json.optDouble("Height");
	}

	/**
	 * Copies the geometry only: the copy starts without a photo.
	 */
	public Layer(Layer other)
	{
		type = other.type;
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
	}

	public LayerType getType()
	{
		return type;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public LayerImageContainer getContainer()
	{
		return container;
	}

	public void setContainer(LayerImageContainer container)
	{
		this.container = container;
	}
}
