/*
 * Parses the "Products" array into Product objects through RestClient.parseList; without that
 * array the list is empty.
 */
package print.io.beans.response;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.Product;
import print.io.network.RestClient;

/**
 * The products answer: the catalogue.
 */
public class ProductsResponse {

    private final List<Product> products;

    public ProductsResponse(JSONObject json) {
        products = RestClient.parseList(json.optJSONArray("Products"), Product.class);
    }

    public List<Product> getProducts() {
        return products;
    }
}
