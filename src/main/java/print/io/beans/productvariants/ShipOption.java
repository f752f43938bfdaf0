package print.io.beans.productvariants;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * A shipping method offered for a shipment, with its price.
 */
public class ShipOption implements Serializable {

	private final int id;
	private final String name;
	private final PriceInfo price;
	private final boolean isDefault;

	public ShipOption(JSONObject json) {
		id = json.optInt("Id");
		name = json.optString("Name");
		price = new PriceInfo(json.optJSONObject("Price"));
		isDefault = json.optBoolean("IsDefault");
	}

	/**
	 * @return the option marked default, else the first one, or null for no options
	 */
	public static ShipOption findDefaultOption(List<ShipOption> options) {
		for (ShipOption option : options)
			if (option.isDefault)
				return option;
		return options.isEmpty() ? null : options.get(0);
	}

	public static ShipOption findById(List<ShipOption> options, int id) {
		for (ShipOption option : options)
			if (option.id == id)
				return option;
		return null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PriceInfo getPrice() {
		return price;
	}
}
