/*
 * Turns the "ProductVariants" array into ProductVariant objects via RestClient.parseList, which
 * calls ProductVariant's JSONObject constructor on each element; a missing array gives an empty
 * list.
 */
package print.io.beans.response;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

/**
 * The variants answer: the variants of one product.
 */
public class ProductVariantsResponse {

    private final List<ProductVariant> productVariants;

    public ProductVariantsResponse(JSONObject json) {
        productVariants = RestClient.parseList(json.optJSONArray("ProductVariants"), ProductVariant.class);
    }

    public List<ProductVariant> getProductVariants() {
        return productVariants;
    }
}
