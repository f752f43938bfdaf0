package print.io.beans.productvariants;

import org.json.JSONObject;

/**
 * The payment part of an order; for an estimate, only its currency.
 */
public class Payment {

	private final JSONObject json;

	public Payment(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}
}
