package print.io.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A price as the server gives it: the amount and its text in the order's currency.
 */
public class PriceInfo implements Serializable {

    private final double price;
    private final String formattedPrice;

    public PriceInfo(JSONObject json) {
        price = json.optDouble("Price");
        formattedPrice = json.optString("FormattedPrice");
    }

    public double getPrice() {
        return price;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }
}
