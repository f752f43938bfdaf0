package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * The shipping estimate of a product: how many days it takes and the lowest shipping price.
 */
public class ShipPriceEstimateResponse {

    private final String estShipDays;
    private final PriceInfo minPrice;

    public ShipPriceEstimateResponse(JSONObject json) {
        estShipDays = json.optString("EstShipDays");
        JSONObject price = json.optJSONObject("MinPrice");
        minPrice = price == null ? null : new PriceInfo(price);
    }

    public String getEstShipDays() {
        return estShipDays;
    }

    /**
     * @return the lowest shipping price, or null when there is none
     */
    public PriceInfo getMinPrice() {
        return minPrice;
    }
}
