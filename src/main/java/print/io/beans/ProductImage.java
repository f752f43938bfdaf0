package print.io.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An image of a product and the places it is meant for (e.g. "AppDetails").
 */
public class ProductImage implements Serializable {

    private final String url;
    private final List<String> types = new ArrayList<>();

    public ProductImage(JSONObject json) {
        url = json.optString("Url");
        JSONArray array = json.optJSONArray("Types");
        for (int i = 0; array != null && i < array.length(); i++) {
            types.add(array.optString(i));
        }
    }

    public String getUrl() {
        return url;
    }

    public List<String> getTypes() {
        return types;
    }
}
