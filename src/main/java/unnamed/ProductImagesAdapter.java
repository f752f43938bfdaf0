/*
 * Pager adapter that collects, in product order, the URL of every product image that has the
 * AppDetails type (any letter case). Each page is a centre-cropped image loaded by PhotoFileLoader
 * at screen width. The pager creates and removes pages as needed, and the object for each page is
 * its view.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Product;
import print.io.beans.ProductImage;
import print.io.imageloader.MyImageView;

/**
 * The pages of the product details image pager: one per "AppDetails" image type, as the dots are counted.
 */
public class ProductImagesAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<String> urls = new ArrayList<>();

    public ProductImagesAdapter(Activity activity, Product product) {
        this.activity = activity;
        for (ProductImage image : product.getProductImage()) {
            // An image that lists AppDetails more than once is added once per match.
            for (String type : image.getTypes()) {
                if ("AppDetails".equalsIgnoreCase(type)) {
                    urls.add(image.getUrl());
                }
            }
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MyImageView imageView = new MyImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Loading at screen width lets large images decode downsampled; there is no placeholder
        // and no callback.
        PhotoFileLoader.load(activity, urls.get(position), imageView, 0, PioUtils.getScreenWidth(activity), null);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is its view, so identity is enough.
        return view == object;
    }
}
