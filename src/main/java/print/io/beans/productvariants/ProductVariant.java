package print.io.beans.productvariants;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * One orderable variant (size, colour…) of a product, known by its SKU.
 */
public class ProductVariant implements Serializable {

    private final String sku;
    private final PriceInfo priceInfo;
    private final String color;

    public ProductVariant(JSONObject json) {
        sku = json.optString("Sku");
        priceInfo = new PriceInfo(json.optJSONObject("PriceInfo"));
        color = json.optString("Color", null);
    }

    public static ProductVariant findBySku(List<ProductVariant> variants, String sku) {
        for (ProductVariant variant : variants) {
            if (variant.sku.equals(sku)) {
                return variant;
            }
        }
        return null;
    }

    public String getSku() {
        return sku;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    /**
     * @return the variant's colour as "#RRGGBB", or null when it has none
     */
    public String getColor() {
        return color;
    }
}
