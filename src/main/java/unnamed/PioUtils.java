package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;

import static print.io.Constants.ProductIds.*;

/**
 * Helpers of the screens: what each kind of product allows, screen sizes, threads, views and the design a product
 * starts with.
 */
public final class PioUtils {

    private static final List<Integer> PHOTO_PRODUCTS = Arrays.asList(DIRECT_LAUNCH_PRODUCT, CANVAS, COASTERS,
            MINIBOOKS, TINYBOOKS, MAGNETS, CALENDAR, CUBE, PILLOW, PHONE_CASE, TABLET_CASE, BEACH_BAG);

    private PioUtils() {
    }

    /**
     * @return whether the product is designed from the user's photos (through photo sources)
     */
    public static boolean isPhotoProduct(int productId) {
        return PHOTO_PRODUCTS.contains(productId);
    }

    public static boolean isCoaster(int productId) {
        return productId == COASTERS;
    }

    /**
     * @return whether the product is made in the custom steps screen
     */
    public static boolean isCustomStepsProduct(int productId) {
        return productId == T_SHIRT;
    }

    public static boolean isPricedPerItem(int productId) {
        return productId == COASTERS || productId == MAGNETS;
    }

    public static boolean supportsBackgroundChange(int productId) {
        return productId == PHONE_CASE || productId == TABLET_CASE || productId == PILLOW;
    }

    public static boolean supportsLayoutChange(int productId) {
        return productId == CANVAS || productId == PILLOW || productId == CALENDAR || productId == CUBE;
    }

    /**
     * @return the background colour a new design starts with: the variant's colour where the product's background
     * can change, else -2 (none)
     */
    public static int getDefaultColor(int productId, ProductVariant variant) {
        if (supportsBackgroundChange(productId) && variant != null && variant.getColor() != null) {
            return Color.parseColor(variant.getColor());
        }
        return -2;
    }

    /**
     * Builds a new design: space i takes the layout of the build option named at i (the first option where no names
     * are given). Coasters get one space per coaster designed (the coasters type); other products one per space of
     * the first option, or per name.
     */
    public static CustomizeProduct createCustomizeProduct(int productId, ProductVariant variant,
                                                          List<ProductBuildOption> buildOptions,
                                                          List<String> optionNames, int coastersType) {
        int count = buildOptions.get(0).getSpaceResponses().size();
        if (optionNames != null) {
            count = optionNames.size();
        } else if (isCoaster(productId)) {
            count = coastersType;
        }
        List<Space> spaces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ProductBuildOption option = buildOptions.get(0);
            for (ProductBuildOption candidate : buildOptions) {
                if (optionNames != null && candidate.getName().equals(optionNames.get(i))) {
                    option = candidate;
                }
            }
            List<Space> templates = option.getSpaceResponses();
            spaces.add(new Space(templates.get(Math.min(i, templates.size() - 1))));
        }
        return new CustomizeProduct(spaces);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return the height above the window's visible frame (the status bar)
     */
    public static int getTopOffset(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * @return the height below the window's visible frame (the navigation bar)
     */
    public static int getBottomOffset(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return Math.max(0, activity.getResources().getDisplayMetrics().heightPixels - frame.bottom);
    }

    public static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Runs the runnable on the main thread: at once when called there, else posted.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setVisible(boolean visible, View view) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void hideAnimated(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        view.setVisibility(View.GONE);
    }
}
