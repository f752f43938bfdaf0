/*
 * One order line serialized to JSON with its SKU, quantity and carrier method id; SKU and quantity
 * are fixed at construction, while the method id can change later.
 */
package print.io.beans.productvariants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One line of an order: a SKU, its quantity and the shipping method chosen for it.
 */
public class OrderItem implements Serializable {

	private final int quantity;
	private final String sku;
	/**
	 * The constructor does not set it, so it is 0 until setShipCarrierMethodId is called, and
	 * toJson then sends 0.
	 */
	private int shipCarrierMethodId;

	public OrderItem(int quantity, String sku) {
		this.quantity = quantity;
		this.sku = sku;
	}

	public int getShipCarrierMethodId() {
		return shipCarrierMethodId;
	}

	public void setShipCarrierMethodId(int shipCarrierMethodId) {
		this.shipCarrierMethodId = shipCarrierMethodId;
	}

	public JSONObject toJson() {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("SKU", sku);
		json.put("Quantity", quantity);
		json.put("ShipCarrierMethodId", shipCarrierMethodId);
		return new JSONObject(json);
	}
}
