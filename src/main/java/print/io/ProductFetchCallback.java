/*
 * Receives the result of the product-data batch and applies it to the details activity reached
 * through owner.activity: on success it marks the data as fetched and refreshes the views, and on
 * failure it closes the screen.
 */
package print.io;

import unnamed.BatchTask;
import unnamed.Dialogs;

/**
 * Callback of the batch that fetches the product data for {@link ActivityProductDetails}.
 */
class ProductFetchCallback extends BatchTask {

    final ProductDataFetcher owner;

    ProductFetchCallback(final ProductDataFetcher owner, final ActivitySideMenu activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // A batch that succeeds but yields no product is treated as a fetch error; dataFetched
        // stays false, so the next resume retries.
        if (owner.activity.product == null) {
            Dialogs.showFetchError(owner.activity);
            ActivityProductDetails.logger.error("Something was not fetched by batch API call.");
        } else {
            ActivityProductDetails.logger.info("Data fetched successfully.");
            owner.activity.dataFetched = true;
            owner.activity.updateProductViews();
        }
    }

    @Override
    public void onFailure() {
        owner.activity.finish();
    }

}
