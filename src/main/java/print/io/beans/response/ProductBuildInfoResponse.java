/*
 * Parses the build info answer: each object of the "Options" array becomes a ProductBuildOption
 * through RestClient.parseList, and a missing array gives an empty list.
 */
package print.io.beans.response;

import java.util.List;

import org.json.JSONObject;

import print.io.beans.producttemplate.ProductBuildOption;
import print.io.network.RestClient;

/**
 * The build info answer: the layouts offered for a SKU.
 */
public class ProductBuildInfoResponse {

    private final List<ProductBuildOption> options;

    public ProductBuildInfoResponse(JSONObject json) {
        options = RestClient.parseList(json.optJSONArray("Options"), ProductBuildOption.class);
    }

    public List<ProductBuildOption> getOptions() {
        return options;
    }
}
