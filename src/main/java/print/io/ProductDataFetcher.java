/*
 * Loads the data the product details screen needs in one batch. run reads the product id, makes a
 * ProductFetchCallback the activity's batch task, registers three requests on it and executes it.
 * Each response callback writes straight into a field of the activity (product, productVariants,
 * shipPriceEstimate), so those fields stay unset until their response arrives.
 */
package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.network.RestClient;

import unnamed.ResponseCallback;

/**
 * Fetches the product of {@link ActivityProductDetails}'s intent, its variants and its shipping estimate in one batch.
 */
class ProductDataFetcher implements Runnable {

    final ActivityProductDetails activity;

    ProductDataFetcher(ActivityProductDetails activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final int productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
        // Assigned before the requests because each one is registered on this task; a second run
        // replaces the previous task.
        activity.batchTask = new ProductFetchCallback(this, activity);
        RestClient.getProducts(activity.batchTask, activity, new ResponseCallback<ProductsResponse>() {
            @Override
            public void onResponse(ProductsResponse response) {
                // findById gives null when no product matches, for example when the extra is
                // missing and the id is -1.
                activity.product = Product.findById(response.getProducts(), productId);
            }
        });
        RestClient.getProductVariants(productId, activity.batchTask, activity, new ResponseCallback<ProductVariantsResponse>() {
            @Override
            public void onResponse(ProductVariantsResponse response) {
                activity.productVariants = response.getProductVariants();
            }
        });
        RestClient.getShipPriceEstimate(productId, activity.batchTask, activity, new ResponseCallback<ShipPriceEstimateResponse>() {
            @Override
            public void onResponse(ShipPriceEstimateResponse response) {
                activity.shipPriceEstimate = response;
            }
        });
        // Executed last so that all three requests are already registered.
        activity.batchTask.execute();
    }
}
