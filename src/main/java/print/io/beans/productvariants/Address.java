/*
 * Holds one shipping address as eight strings, read from and written back to JSON under the same
 * keys, so toJson output can be parsed again by the JSON constructor. loadAddresses rebuilds the
 * saved list from a JSON array stored under PREFS_KEY in the default shared preferences, and the
 * getters expose the fields to callers such as ShippingPricesRequest, which reads the country
 * code.
 */
package print.io.beans.productvariants;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping address.
 */
public class Address implements Serializable {

	/**
	 * The key of the saved addresses (a JSON array) in the app's default shared preferences.
	 */
	public static final String PREFS_KEY = "ADDRESSES";

	/**
	 * All fields are final and set once; optString gives an empty string for a missing key, so
	 * none of them is null after the JSON constructor.
	 */
	private final String firstName, lastName, line1, city, state, postalCode, phone, countryCode;

	public Address(JSONObject json) {
		firstName = json.optString("FirstName");
		lastName = json.optString("LastName");
		line1 = json.optString("Line1");
		city = json.optString("City");
		state = json.optString("State");
		postalCode = json.optString("PostalCode");
		phone = json.optString("Phone");
		countryCode = json.optString("CountryCode");
	}

	/**
	 * Reads the saved addresses; none saved gives an empty list.
	 */
	public static List<Address> loadAddresses(Context context) {
		List<Address> addresses = new ArrayList<Address>();
		try {
			// Malformed JSON or a non-object element throws JSONException, caught below; the list
			// then keeps the addresses parsed before the failure.
			JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_KEY, "[]"));
			for (int i = 0; i < array.length(); i++)
				addresses.add(new Address(array.getJSONObject(i)));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// On a parse error the partly filled list is returned instead of an exception.
		return addresses;
	}

	public JSONObject toJson() {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("FirstName", firstName);
		json.put("LastName", lastName);
		json.put("Line1", line1);
		json.put("City", city);
		json.put("State", state);
		json.put("PostalCode", postalCode);
		json.put("Phone", phone);
		json.put("CountryCode", countryCode);
		return new JSONObject(json);
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getLine1() {
		return line1;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
