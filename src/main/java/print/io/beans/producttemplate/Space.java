package print.io.beans.producttemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One designed side or page of a product: its size and layers, and how many pieces are printed from it.
 */
public class Space implements Serializable, Cloneable
{
	private final float width, height;
	private final List<Layer> layers = new ArrayList<>();
	private int quantity = 1;

	public Space(JSONObject json)
	{
		width = (float) json.optDouble("Width");
		height = (float) json.optDouble("Height");
		JSONArray array = json.optJSONArray("Layers");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			layers.add(new Layer(array.optJSONObject(i)));
		}
	}

	/**
	 * A new, empty space with the layout of the given one.
	 */
	public Space(Space template)
	{
		width = template.width;
		height = template.height;
		for (Layer layer : template.layers)
		{
			layers.add(new Layer(layer));
		}
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public List<Layer> getLayers()
	{
		return layers;
	}

	public List<Layer> getLayers(Layer.LayerType type)
	{
		List<Layer> result = new ArrayList<>();
		for (Layer layer : layers)
		{
			if (layer.getType() == type)
			{
				result.add(layer);
			}
		}
		return result;
	}

	public int getImageLayersCount()
	{
		return getLayers(Layer.LayerType.IMAGE).size();
	}

	/**
	 * Counts the image layers that hold a photo.
	 */
	private int getFilledLayersCount()
	{
		int count = 0;
		for (Layer layer : getLayers(Layer.LayerType.IMAGE))
		{
			if (layer.getContainer() != null && layer.getContainer().photoData != null)
			{
				count++;
			}
		}
		return count;
	}

	public boolean isEmpty()
	{
		return getFilledLayersCount() == 0;
	}

	public boolean isFull()
	{
		return getFilledLayersCount() == getImageLayersCount();
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	@Override
	public Object clone()
	{
		Space space = new Space(this);
		space.quantity = quantity;
		return space;
	}
}
