/*
 * Builds the order's JSON map once, in the constructor, from the addresses, items, payment, gift
 * flag and message, and coupon; toJson wraps that map in a new JSONObject on each call.
 */
package print.io.beans.productvariants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order as sent to the server, here for a price estimate.
 */
public class Order {

	private final Map<String, Object> json = new HashMap<String, Object>();

	public Order(Address shipToAddress, Address billingAddress, List<OrderItem> items, Payment payment, boolean isGift, String giftMessage, String couponCode) {
		JSONArray array = new JSONArray();
		for (OrderItem item : items)
			array.put(item.toJson());
		json.put("ShipToAddress", shipToAddress.toJson());
		// A null billing address just leaves its key out, whereas a null ship-to address or
		// payment throws a NullPointerException here.
		if (billingAddress != null)
			json.put("BillingAddress", billingAddress.toJson());
		json.put("Items", array);
		json.put("Payment", payment.toJson());
		json.put("IsGift", isGift);
		json.put("GiftMessage", giftMessage);
		json.put("CouponCode", couponCode);
	}

	public JSONObject toJson() {
		return new JSONObject(json);
	}
}
