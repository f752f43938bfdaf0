package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.network.RestClient;

/**
 * One shipment of the shipping prices answer: the SKUs shipped together and the options for them (empty when they
 * cannot be shipped to the address).
 */
public class ShipItem {

	private final List<String> skus = new ArrayList<String>();
	private final List<ShipOption> shipOptions;

	public ShipItem(JSONObject json) {
		JSONArray array = json.optJSONArray("SKUs");
		for (int i = 0; array != null && i < array.length(); i++)
			skus.add(array.optString(i));
		shipOptions = RestClient.parseList(json.optJSONArray("ShipOptions"), ShipOption.class);
	}

	public List<String> getSkus() {
		return skus;
	}

	public List<ShipOption> getShipOptions() {
		return shipOptions;
	}
}
