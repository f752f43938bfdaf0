/*
 * Assembles the shipping prices request body from cart items, an optional address and the currency
 * and language codes. create is the only way to get an instance because the constructor is
 * private, and toJson copies the map into a new JSONObject each time.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import print.io.beans.cart.CartItem;

/**
 * The body of a shipping prices request: the cart's SKUs and quantities, and where they go.
 */
public class ShippingPricesRequest {

	private final Map<String, Object> json = new HashMap<String, Object>();

	private ShippingPricesRequest() {
	}

	public static ShippingPricesRequest create(List<CartItem> cartItems, Address address, String currencyCode, String languageCode) {
		ShippingPricesRequest request = new ShippingPricesRequest();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (CartItem cartItem : cartItems) {
			Map<String, Object> item = new HashMap<String, Object>();
			// Each cart item adds only its variant's SKU and its quantity; two cart items with the
			// same SKU stay separate entries.
			item.put("SKU", cartItem.getProductVariant().getSku());
			item.put("Quantity", cartItem.getQuantity());
			items.add(item);
		}
		request.json.put("Items", items);
		// With no address, both ShipToAddress and CountryCode are left out of the body.
		if (address != null) {
			request.json.put("ShipToAddress", address.toJson());
			request.json.put("CountryCode", address.getCountryCode());
		}
		request.json.put("CurrencyCode", currencyCode);
		request.json.put("LanguageCode", languageCode);
		return request;
	}

	public JSONObject toJson() {
		return new JSONObject(json);
	}
}
