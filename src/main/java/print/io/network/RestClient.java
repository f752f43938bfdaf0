/*
 * Sends each request through call, which appends the path to the config's base URL and parses the
 * reply as a JSONObject. With no body, call sends a GET with the config's country, currency and
 * language as query parameters; with a body, it POSTs the body as JSON. The batch methods wrap
 * such a call in a Callable queued on a BatchTask, whose thread parses the reply into the response
 * type by reflection and passes it to the callback. getPriceEstimate uses its own background
 * thread and answers on the main thread, while productReadyMail only builds a Runnable for the
 * caller to run.
 */
package print.io.network;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.beans.Product;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;

import unnamed.BatchTask;
import unnamed.Logger;
import unnamed.PioUtils;
import unnamed.ResponseCallback;

/**
 * The requests to the print server: JSON over HTTP to the base URL of {@link PIO#getConfig()}. Batch requests are
 * added to a {@link BatchTask} and answer on its thread; the others run alone.
 */
public class RestClient {

    private static final Logger logger = new Logger(RestClient.class);

    /**
     * Only queues the request; nothing is sent until the batch executes, and the callback then
     * runs on the batch's background thread.
     */
    public static void getProducts(BatchTask batch, Activity activity, ResponseCallback<ProductsResponse> callback) {
        add(batch, "products", null, ProductsResponse.class, callback);
    }

    public static void getProductVariants(int productId, BatchTask batch, Activity activity,
                                          ResponseCallback<ProductVariantsResponse> callback) {
        add(batch, "productvariants?productId=" + productId, null, ProductVariantsResponse.class, callback);
    }

    public static void getProductBuildInfo(String sku, BatchTask batch, Activity activity,
                                           ResponseCallback<ProductBuildInfoResponse> callback) {
        add(batch, "productbuildinfo?sku=" + sku, null, ProductBuildInfoResponse.class, callback);
    }

    public static void getShipPriceEstimate(int productId, BatchTask batch, Activity activity,
                                            ResponseCallback<ShipPriceEstimateResponse> callback) {
        add(batch, "shippingestimate?productId=" + productId, null, ShipPriceEstimateResponse.class, callback);
    }

    public static void getShippingPrices(ShippingPricesRequest request, BatchTask batch, Activity activity,
                                         ResponseCallback<ShippingPricesResponse> callback) {
        // The non-null body makes call POST without adding the country, currency and language
        // parameters, so ShippingPricesRequest carries the codes in the body itself.
        add(batch, "shippingprices", request.toJson(), ShippingPricesResponse.class, callback);
    }

    /**
     * Asks for the order's price with its coupon; the callback gets the answer on the main thread, or null when the
     * request failed.
     */
    public static void getPriceEstimate(final Order order, final Activity activity,
                                        final ResponseCallback<PriceEstimateResponse> callback) {
        PioUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                PriceEstimateResponse response = null;
                try {
                    response = new PriceEstimateResponse(call("priceestimate", order.toJson()));
                } catch (IOException | JSONException e) {
                    logger.error("Price estimate failed: " + e);
                }
                // The inner Runnable needs a final copy to capture, because response is reassigned
                // inside the try.
                final PriceEstimateResponse result = response;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
    }

    /**
     * @return the request that tells the server to mail the address once the product can be ordered
     */
    public static Runnable productReadyMail(final String email, final Product product) {
        // Nothing is sent until the returned Runnable runs, on whichever thread runs it; a failure
        // is only logged.
        return new Runnable() {
            @Override
            public void run() {
                Map<String, Object> body = new HashMap<>();
                body.put("Email", email);
                body.put("ProductId", product.getId());
                try {
                    call("productreadymail", new JSONObject(body));
                } catch (IOException | JSONException e) {
                    logger.error("Product ready mail failed: " + e);
                }
            }
        };
    }

    /**
     * Parses each object of the array with the type's JSONObject constructor; no array gives an empty list.
     */
    public static <T> List<T> parseList(JSONArray array, Class<T> type) {
        List<T> list = new ArrayList<>();
        // The null check in the loop condition turns a missing array into an empty list; a
        // non-object element reaches the constructor as null.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(parse(array.optJSONObject(i), type));
        }
        return list;
    }

    private static <T> T parse(JSONObject json, Class<T> type) {
        try {
            // The type needs a public constructor taking a single JSONObject, because
            // getConstructor finds only public ones.
            return type.getConstructor(JSONObject.class).newInstance(json);
        } catch (ReflectiveOperationException e) {
            // A missing constructor, or one that throws, becomes an unchecked exception; when
            // thrown in a batch request, it fails the whole batch.
            throw new IllegalStateException(e);
        }
    }

    private static <T> void add(BatchTask batch, final String path, final JSONObject body, final Class<T> type,
                                final ResponseCallback<T> callback) {
        // BatchTask.execute runs this later; any exception from call or parse leaves the callback
        // uncalled and makes the batch report onFailure.
        batch.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                callback.onResponse(parse(RestClient.call(path, body), type));
                return null;
            }
        });
    }

    /**
     * GETs the path (with the country, currency and language of the config), or POSTs the body to it.
     */
    private static JSONObject call(String path, JSONObject body) throws IOException, JSONException {
        PIOConfig config = PIO.getConfig();
        // For example, "productvariants?productId=7" already has a "?", so the suffix starts with
        // "&", while "products" gets "?countryCode=" first.
        if (body == null) {
            path += (path.contains("?") ? "&" : "?") + "countryCode=" + config.getCountryCode()
                    + "&currencyCode=" + config.getCurrencyCode() + "&languageCode=" + config.getLanguageCode();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        try {
            if (body != null) {
                // setDoOutput switches the connection to POST when the output stream is opened;
                // without a body the request stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Any status outside 200–299 fails: 404 / 100 is 4 and throws, while 201 / 100 is 2
            // and passes.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token for the JSON parser.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }
}
