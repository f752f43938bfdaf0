/*
 * Parses the "Result" array into ShipItem objects, one per shipment, with RestClient.parseList; a
 * missing array yields an empty list.
 */
package print.io.beans.response;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.productvariants.ShipItem;
import print.io.network.RestClient;

/**
 * The shipping prices answer: one entry per shipment.
 */
public class ShippingPricesResponse {

	private final List<ShipItem> result;

	public ShippingPricesResponse(JSONObject json) {
		result = RestClient.parseList(json.optJSONArray("Result"), ShipItem.class);
	}

	public List<ShipItem> getResult() {
		return result;
	}
}
