package print.io;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductDetailsTest extends ScreenTest {

    static ActivityProductDetails start(int productId) throws Exception {
        final ActivityProductDetails activity = Robolectric.buildActivity(ActivityProductDetails.class,
                new Intent().putExtra("PRODUCT_ID", productId)).setup().get();
        await(() -> activity.dataFetched || activity.isFinishing());
        return activity;
    }

    @Test
    public void showsProduct() throws Exception {
        ActivityProductDetails activity = start(Constants.ProductIds.CANVAS);
        assertEquals("Canvas", ((TextView) activity.findViewById(R.id.textview_product_name)).getText().toString());
    }
}
