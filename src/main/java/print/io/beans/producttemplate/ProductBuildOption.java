/*
 * Parses a layout option from JSON: the Name string, and each element of the Spaces array as a
 * Space, in array order.
 */
package print.io.beans.producttemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout offered for a product: its name and the spaces it lays out.
 */
public class ProductBuildOption implements Serializable
{
	private final String name;
	private final List<Space> spaceResponses = new ArrayList<>();

	public ProductBuildOption(JSONObject json)
	{
		name = json.optString("Name");
		JSONArray spaces = json.optJSONArray("Spaces");
		// A missing Spaces array leaves the list empty rather than failing.
		for (int i = 0; spaces != null && i < spaces.length(); i++)
		{
			spaceResponses.add(new Space(spaces.optJSONObject(i)));
		}
	}

	public String getName()
	{
		return name;
	}

	public List<Space> getSpaceResponses()
	{
		return spaceResponses;
	}
}
