/*
 * Parses one description entry from JSON, copying its Content array into a String array.
 */
package print.io.beans;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of a product's description: paragraphs ("Text") or rows of details ("List"), with an optional key.
 */
public class ProductInfo implements Serializable {

    private final String contentType;
    private final String[] content;
    private final String key;

    public ProductInfo(JSONObject json) {
        contentType = json.optString("ContentType");
        // The null fallback makes getKey return null, not an empty string, when the entry has no
        // key.
        key = json.optString("Key", null);
        JSONArray array = json.optJSONArray("Content");
        // A missing Content array gives a zero-length array, so the loop never touches the null
        // array; three entries give length 3.
        content = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < content.length; i++) {
            content[i] = array.optString(i);
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String[] getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }
}
