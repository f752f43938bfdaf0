/*
 * Parses one catalogue entry from the server's JSON into immutable fields. Prices become PriceInfo
 * objects, and the Info and Images arrays become lists through RestClient.parseList. findById then
 * picks one product out of a fetched list.
 */
package print.io.beans;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import print.io.network.RestClient;

/**
 * A product of the catalogue.
 */
public class Product implements Serializable {

    private final int id;
    private final String name;
    private final PriceInfo priceInfo;
    private final PriceInfo retailPrice;
    private final List<ProductInfo> info;
    private final List<ProductImage> productImage;
    private final boolean comingSoon;

    public Product(JSONObject json) {
        id = json.optInt("Id");
        name = json.optString("Name");
        // PriceInfo is always parsed, so the JSON must carry a PriceInfo object; RetailPrice is
        // optional and left null when absent.
        priceInfo = new PriceInfo(json.optJSONObject("PriceInfo"));
        JSONObject retail = json.optJSONObject("RetailPrice");
        retailPrice = retail == null ? null : new PriceInfo(retail);
        info = RestClient.parseList(json.optJSONArray("Info"), ProductInfo.class);
        productImage = RestClient.parseList(json.optJSONArray("Images"), ProductImage.class);
        // optBoolean gives false when the key is missing.
        comingSoon = json.optBoolean("IsComingSoon");
    }

    /**
     * Scans the list in order and returns the first product with the id, or null if none matches;
     * an id of -1 from a missing extra yields null.
     */
    public static Product findById(List<Product> products, int id) {
        for (Product product : products) {
            if (product.id == id) {
                return product;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    /**
     * @return the retail price, or null when the product has none
     */
    public PriceInfo getRetailPrice() {
        return retailPrice;
    }

    public List<ProductInfo> getInfo() {
        return info;
    }

    public List<ProductImage> getProductImage() {
        return productImage;
    }

    public boolean isComingSoon() {
        return comingSoon;
    }
}
