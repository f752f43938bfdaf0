/*
 * Shows the details screen for one product and starts the flow that creates an order for it. On
 * resume, product data is fetched in the background once, and the dataFetched flag, cleared by
 * onNewIntent, guards against a second fetch. When the batch succeeds, ProductFetchCallback calls
 * updateProductViews, which reads the product, productVariants and shipPriceEstimate fields to
 * fill in the prices, the image pager with dot indicators, the description, the shipping info and
 * a delayed pulse animation. "Create it" either collects an email for a coming-soon product or
 * prepares launchIntent for a photo or custom-steps flow, and the coaster dialog callbacks reuse
 * that intent. A scroll listener shows the sticky create-it bar whenever the image pager is fully
 * out of view.
 */
package print.io;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import print.io.beans.Product;
import print.io.beans.ProductImage;
import print.io.beans.ProductInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.network.RestClient;
import print.io.view.CustomScrollView;

import unnamed.AnalyticsEvent;
import unnamed.AnalyticsTracker;
import unnamed.BatchTask;
import unnamed.Dialogs;
import unnamed.EmailDialog;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.ProductImagesAdapter;
import unnamed.PioUtils;

public class ActivityProductDetails extends ActivitySideMenu {

    /**
     * Package-visible so that ProductFetchCallback can log through it.
     */
    final static Logger logger = new Logger(ActivityProductDetails.class);

    /**
     * The view pager used for swiping product images.
     */
    private ViewPager viewPager;

    /**
     * The layout containing dot indicators for number of images.
     */
    private LinearLayout indicatorsLayout;

    /**
     * The scroll view containing all the info.
     */
    private CustomScrollView scrollView;

    /**
     * Hit rectangle (helper object).
     */
    private Rect hitRect = new Rect();

    /**
     * The container for details collapsible items.
     */
    private LinearLayout detailsContainer;

    /**
     * Container for "create it" button and the price text(s).
     */
    private View createItContainer;

    /**
     * The 'price starting at' TextView.
     */
    private TextView priceStartingAtText;

    /**
     * The 'retail price' TextView.
     */
    private TextView retailPriceText;

    /**
     * The "create it" button.
     */
    private View createItButton;

    /**
     * The coasters dialog.
     */
    private View coastersDialog;

    /**
     * The sticky (floating) "create it" container.
     */
    private View stickyCreateItContainer;

    /**
     * The sticky (floating) 'price starting at' TextView.
     */
    private TextView stickyPriceStartingAtText;

    /**
     * The sticky (floating) 'retail price' TextView.
     */
    private TextView stickyRetailPriceText;

    /**
     * The sticky (floating) "create it" button.
     */
    private View stickyCreateItButton;

    /**
     * The expand/collapse item (view) for details.
     */
    private View itemDetailsView;

    /**
     * The animation for main "create it" button.
     */
    private Animation pulseAnimation;

    /**
     * The product to fetch details for.
     */
    Product product;

    /**
     * The batch task that gathers information from the server (eg., shipping, product, product variants, etc).
     */
    BatchTask batchTask;

    /**
     * The {@link List} of product variants.
     */
    List<ProductVariant> productVariants;

    /**
     * Whether the scroll event has already been tracked.
     */
    private boolean scrollTracked;

    /**
     * The shipping estimate.
     */
    ShipPriceEstimateResponse shipPriceEstimate;

    /**
     * The shipping info. view.
     */
    private View shippingInfoView;

    /**
     * The flag to avoid re-fetching the same data; cleared on a new intent.
     */
    boolean dataFetched;

    /**
     * The intent to start for the selected product.
     */
    private Intent launchIntent;

    /**
     * Clears all animation effects.
     */
    private void clearAnimations() {
        // Both buttons share one pulseAnimation instance, so each is cleared and the animation is
        // reset, letting a later start begin from the animation's start.
        if (createItButton.getAnimation() != null) {
            createItButton.clearAnimation();
        }
        if (stickyCreateItButton.getAnimation() != null) {
            stickyCreateItButton.clearAnimation();
        }
        pulseAnimation.reset();
    }

    /**
     * Initializes and launches the activity to take photos, depending on product type.
     */
    private void startProductFlow() {
        // Resetting launchIntent keeps an intent from an earlier tap from being reused; for
        // unsupported products it stays null, and the launch at the end is skipped.
        launchIntent = null;
        final int id = product.getId();
        // The value is 0 when photo sources are disabled in the config; the coaster and book
        // branches then skip their dialogs and launch directly.
        final int photosourcesNumber = PIO.getConfig().isPhotosourcesDisabled() ? 0 : 1;
        // The photo flow passes the first variant's SKU, so an empty variant list is reported as
        // an error and nothing is launched.
        if (productVariants.isEmpty()) {
            Dialogs.showError(this, getString(R.string.error_fetching_product_variants));
        } else if (PioUtils.isPhotoProduct(id)) {
            launchIntent = new Intent();
            launchIntent.putExtra("PRODUCT_ID", id);
            launchIntent.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());
            if (id == Constants.ProductIds.DIRECT_LAUNCH_PRODUCT) {
                PIOActivity.launchPhotoSources(this, launchIntent);
            } else if ((id != Constants.ProductIds.MINIBOOKS)
                    && (id != Constants.ProductIds.TINYBOOKS)
                    && (id != Constants.ProductIds.MAGNETS)) {
                // Coaster behaviour comes from the config: type 1 goes straight to
                // onClickDuplicate and type 4 to onClickAddMoreImages. Any other type shows the
                // coaster dialog, whose buttons call those same handlers with launchIntent already
                // prepared here.
                if (PioUtils.isCoaster(id)) {
                    if (PIO.getConfig().getCoastersType() == 1) {
                        onClickDuplicate(null);
                    } else if (PIO.getConfig().getCoastersType() == 4) {
                        onClickAddMoreImages(null);
                    } else {
                        if (photosourcesNumber != 0) {
                            coastersDialog = findViewById(R.id.dialog_coasters);
                            ((TextView) coastersDialog.findViewById(R.id.textview_title)).setText(getString(R.string.coaster_text));
                            ((TextView) coastersDialog.findViewById(R.id.textview_add_more_images)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_coaster_4_different, 0, 0);
                            ((TextView) coastersDialog.findViewById(R.id.textview_duplicate)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_coaster_4_duplicated, 0, 0);
                            ((TextView) coastersDialog.findViewById(R.id.textview_add_more_images)).setText(getString(R.string.coaster_4_different));
                            ((TextView) coastersDialog.findViewById(R.id.textview_duplicate)).setText(getString(R.string.coaster_1_duplicated));
                            coastersDialog.setVisibility(View.VISIBLE);
                        } else {
                            // With photo sources disabled, the choice dialog cannot be offered, so
                            // the duplicated coaster type 1 is used.
                            launchIntent.putExtra("PRODUCT_COASTERS_TYPE", 1);
                            PIOActivity.launchPhotoSources(this, launchIntent);
                        }
                    }
                } else {
                    PIOActivity.launchPhotoSources(this, launchIntent);
                }
            } else {
                // Minibooks, tinybooks and magnets first show an info message, and photo sources
                // launch only if that message is closed without cancelling.
                if (photosourcesNumber != 0) {
                    String msg_1 = null;
                    String msg_2 = null;
                    if (id == Constants.ProductIds.MINIBOOKS) {
                        // The product name and photo count are format arguments to
                        // number_photo_info; for magnets msg_1 stays null and only msg_2 is built.
                        msg_1 = getString(R.string.number_photo_info, "Minibooks", "100");
                        msg_2 = getString(R.string.number_photo_info_pt2);
                    } else if (id == Constants.ProductIds.TINYBOOKS) {
                        msg_1 = getString(R.string.number_photo_info, "Tinybooks", "72");
                        msg_2 = getString(R.string.number_photo_info_pt2);
                    } else if (id == Constants.ProductIds.MAGNETS) {
                        msg_2 = getString(R.string.number_photo_magnets);
                    }
                    Dialogs.showMessage(this, msg_2, msg_1, new MessageDialog.Listener() {
                        @Override
                        public void onClosed(boolean canceled) {
                            if (!canceled) {
                                // launchIntent is read when the dialog closes, so it must still
                                // hold the intent prepared above.
                                PIOActivity.launchPhotoSources(ActivityProductDetails.this, launchIntent);
                            }
                        }
                    });
                } else {
                    PIOActivity.launchPhotoSources(this, launchIntent);
                }
            }
        } else {
            // Products that are not photo products go to ActivityCustomSteps when they support
            // custom steps; any other product gets a toast and leaves launchIntent null.
            if (PioUtils.isCustomStepsProduct(id)) {
                launchIntent = new Intent(this, ActivityCustomSteps.class);
            } else {
                Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
            }

            if (launchIntent != null) {
                launchIntent.putExtra("PRODUCT_ID", id);
                // Launched for a result, so onActivityResult can close this screen when the flow
                // completes.
                PIOActivity.launchForResult(this, launchIntent);
            }
        }
    }

    /**
     * Shows the shipping info.
     */
    private void showShippingInfo(ShipPriceEstimateResponse response) {
        // The arrival text is the estimated day count followed by a localized suffix; for example,
        // 5 gives "5 " plus the shipping_info_arrival_text string.
        TextView textView = (TextView) shippingInfoView.findViewById(R.id.textview_shipping_info_arrival_text_fill);
        textView.setText(response.getEstShipDays() + " " + getResources().getString(R.string.shipping_info_arrival_text));
        // When there is no minimum price, the price text view keeps whatever it already showed.
        if (response.getMinPrice() != null) {
            textView = (TextView) shippingInfoView.findViewById(R.id.textview_shipping_info_price_text_fill);
            textView.setText(response.getMinPrice().getFormattedPrice());
        }
    }

    /**
     * Fetch the details info for the product, unless it was already fetched.
     */
    private void fetchProductData() {
        // ProductFetchCallback sets dataFetched on success and onNewIntent clears it, so a resume
        // after a successful fetch makes no network call.
        if (dataFetched) {
            return;
        }
        // The fetcher is given this activity so the batch results can be written back to its
        // fields.
        PioUtils.runInBackground(new ProductDataFetcher(this));
    }

    /**
     * Populates the description details for the product.
     */
    private void populateDescription() {
        // Both containers are emptied first so that repeated calls do not stack duplicate rows.
        detailsContainer.removeAllViews();

        final LinearLayout listContainer = (LinearLayout) itemDetailsView.findViewById(R.id.layout_list_items);
        listContainer.removeAllViews();

        View view = layoutInflater.inflate(R.layout.item_product_details_description, detailsContainer, false);
        LinearLayout contentContainer = (LinearLayout) view.findViewById(R.id.layout_content_items);

        TextView textView = (TextView) view.findViewById(R.id.textview_content_name);
        textView.setTextColor(getResources().getColor(R.color.product_details_header_1));
        textView.setText(getString(R.string.description));
        // Text entries are counted first so the next loop can tell which paragraph is last.
        int first_text_view_count = 0;
        for (ProductInfo productInfo : product.getInfo()) {
            if ("Text".equalsIgnoreCase(productInfo.getContentType())) {
                first_text_view_count++;
            }
        }

        // Only the first content string of each Text entry is shown. With three Text entries, the
        // first two get a trailing "\n" and the third does not.
        int textViewCount = 0;
        for (ProductInfo productInfo : product.getInfo()) {
            if ("Text".equalsIgnoreCase(productInfo.getContentType())) {
                View paragraphView = layoutInflater.inflate(R.layout.item_product_details_introduction, contentContainer, false);
                // The last paragraph gets no trailing line break.
                if (textViewCount == (first_text_view_count - 1)) {
                    ((TextView) paragraphView.findViewById(R.id.textview_introduction)).setText(productInfo.getContent()[0]);
                } else {
                    ((TextView) paragraphView.findViewById(R.id.textview_introduction)).setText(productInfo.getContent()[0] + "\n");
                }
                contentContainer.addView(paragraphView);
                textViewCount++;
            }
        }
        // The plus/minus icon carries its content container as a tag, and its id is overwritten
        // with 1, which onClickPlusMinus treats as the expanded state, so the section starts open.
        view.findViewById(R.id.imageview_plus_minus).setTag(contentContainer);
        view.findViewById(R.id.imageview_plus_minus).setId(1);
        detailsContainer.addView(view);

        // Each content string of a List entry becomes one key/content row in itemDetailsView's
        // list, not in detailsContainer; the key is set only when it is non-null.
        for (ProductInfo productInfo : product.getInfo()) {
            if ("List".equalsIgnoreCase(productInfo.getContentType())) {
                for (String str : productInfo.getContent()) {
                    view = layoutInflater.inflate(R.layout.item_product_details_text, listContainer, false);
                    if (productInfo.getKey() != null) {
                        ((TextView) view.findViewById(R.id.textview_details_key))
                                .setText(productInfo.getKey());
                    }
                    ((TextView) view.findViewById(R.id.textview_details_content))
                            .setText(str);
                    listContainer.addView(view);
                }
            }
        }
    }

    /**
     * Starts the pulse animations for main botton and sticky button.
     */
    private void startPulseAnimations() {
        // The wait runs off the UI thread as five one-second sleeps; an interruption is only
        // printed and the loop moves to the next sleep, so the delay can be shorter than five
        // seconds.
        PioUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
      /*
       * Start the pulse animation after 5 seconds.
       */
                for (int i = 0; i < 5; ++i) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The animation has to start on the UI thread, and the isActive check skips it if
                // the activity is no longer active by then.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) {
                            return;
                        }
                        createItButton.startAnimation(pulseAnimation);
                        stickyCreateItButton.startAnimation(pulseAnimation);
                    }
                });
            }
        });
    }

    /**
     * Updates the product information views, including: images (and indicators), info, scroll down info,
     * scroll up list, create it button, etc.
     */
    protected void updateProductViews() {
        AnalyticsTracker.getInstance(this).trackScreen("Product Details:" + product.getName());
        TextView textView = (TextView) findViewById(R.id.textview_product_name);
        textView.setText(product.getName());

        final int priceStartingAtStrID;
        // Products priced per item always use price_each, and no variants gives price_. Otherwise
        // the label is starting_at_ when any variant price differs exactly from the first one:
        // prices 10.0, 10.0, 12.5 give "starting at", while all 10.0 give price_.
        if (PioUtils.isPricedPerItem(product.getId())) {
            priceStartingAtStrID = R.string.price_each;
        } else if (productVariants.size() == 0) {
            priceStartingAtStrID = R.string.price_;
        } else {
            boolean priceStartingAt = false;
            double firstVariantPrice = productVariants.get(0).getPriceInfo().getPrice();
            for (ProductVariant variant : productVariants) {
                if (variant.getPriceInfo().getPrice() != firstVariantPrice) {
                    priceStartingAt = true;
                    break;
                }
            }
            priceStartingAtStrID = priceStartingAt ? R.string.starting_at_ : R.string.price_;
        }

        // The amount shown always comes from the product's own price info, not from any variant.
        final String priceStartingAt = getString(priceStartingAtStrID, product.getPriceInfo().getFormattedPrice());
        priceStartingAtText.setText(priceStartingAt);
        stickyPriceStartingAtText.setText(priceStartingAt);

        // The retail price is shown struck through on both the main and the sticky bar, and is
        // hidden on both when absent.
        if (product.getRetailPrice() != null) {
            retailPriceText.setText(getString(R.string.retail_price, product.getRetailPrice().getFormattedPrice()));
            retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            retailPriceText.setVisibility(View.VISIBLE);
            stickyRetailPriceText.setText(getString(R.string.retail_price, product.getRetailPrice().getFormattedPrice()));
            stickyRetailPriceText.setPaintFlags(stickyRetailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            stickyRetailPriceText.setVisibility(View.VISIBLE);
        } else {
            retailPriceText.setVisibility(View.GONE);
            stickyRetailPriceText.setVisibility(View.GONE);
        }

        // Indicators are rebuilt from a count of images whose types include "AppDetails", ignoring
        // case; an image listing that type twice counts twice.
        indicatorsLayout.removeAllViews();
        int numberImages = 0;
        if (product != null) {
            for (ProductImage image : product.getProductImage()) {
                for (String imageType : image.getTypes()) {
                    if ("AppDetails".equalsIgnoreCase(imageType)) {
                        ++numberImages;
                    }
                }
            }
        }
        // Dots appear only for two or more images, with the first one marked as selected to match
        // the pager's first page.
        if (numberImages > 1) {
            for (int i = 0; i < numberImages; ++i) {
                View indicatorView = layoutInflater.inflate(
                        R.layout.item_indicator, indicatorsLayout, false);
                ((ImageView) indicatorView.findViewById(R.id.imageview_indicator))
                        .setBackgroundResource(R.drawable.icon_indicator_default);
                indicatorsLayout.addView(indicatorView);
            }
            if (indicatorsLayout.getChildCount() > 0) {
                ((ImageView) indicatorsLayout.getChildAt(0)
                        .findViewById(R.id.imageview_indicator))
                        .setBackgroundResource(R.drawable.icon_indicator_selected);
            }
        }

        ProductImagesAdapter adapter = new ProductImagesAdapter(this, product);
        viewPager.setAdapter(adapter);
        // The listener only tracks swipes and moves the selected dot; the other two callbacks are
        // intentionally empty.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                AnalyticsTracker.getInstance(ActivityProductDetails.this).trackEvent(
                        new AnalyticsEvent("Product Details",
                                "Product Details - Swipe Image",
                                "Product Details - Swipe Image", 0L));
                // With zero or one image no dots exist, so only the analytics event is sent.
                if (indicatorsLayout.getChildCount() > 0) {
                    for (int i = 0; i < indicatorsLayout.getChildCount(); ++i) {
                        ((ImageView) indicatorsLayout.getChildAt(i).findViewById(R.id.imageview_indicator))
                                .setBackgroundResource(R.drawable.icon_indicator_default);
                    }
                    ((ImageView) indicatorsLayout.getChildAt(position).findViewById(R.id.imageview_indicator))
                            .setBackgroundResource(R.drawable.icon_indicator_selected);
                }
            }
        });

        // The description, pulse and shipping steps run after the prices and images, each from the
        // fields filled by the fetch.
        populateDescription();

        startPulseAnimations();

        showShippingInfo(shipPriceEstimate);

    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for any other request code are ignored; on RESULT_OK this screen passes
        // RESULT_OK to its own caller and closes.
        if (request != 49153) {
            return;
        }
        if (result == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This slide direction is the reverse of the transition used when opening the cart.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reached from the coaster dialog or directly from startProductFlow, and it relies on
     * launchIntent already being prepared there; the dialog is hidden only if it was ever shown.
     */
    public void onClickAddMoreImages(View view) {
        if (coastersDialog != null) {
            coastersDialog.setVisibility(View.GONE);
        }
        launchIntent.putExtra("PRODUCT_COASTERS_TYPE", 4);
        PIOActivity.launchPhotoSources(this, launchIntent);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCreateIt(View view) {
        // Animations are cleared before the null check, so any tap stops the pulse even before
        // data has loaded.
        clearAnimations();
        if (product == null) {
            return;
        }
        // For coming-soon products, the email dialog stays open until a valid address is entered;
        // it then sends a product-ready mail request in the background and dismisses itself.
        if (product.isComingSoon()) {
            final EmailDialog dialog = new EmailDialog();
            dialog.setListener(new EmailDialog.Listener() {
                @Override
                public void onEmailEntered(String address) {
                    if (PioUtils.isValidEmail(address)) {
                        PioUtils.runInBackground(RestClient.productReadyMail(address, product));
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), ActivityProductDetails.class.getName());
        } else {
            startProductFlow();
        }
    }

    /**
     * Uses coaster type 1, matching the type used when photo sources are disabled or the config
     * selects type 1.
     */
    public void onClickDuplicate(View view) {
        if (coastersDialog != null) {
            coastersDialog.setVisibility(View.GONE);
        }
        launchIntent.putExtra("PRODUCT_COASTERS_TYPE", 1);
        PIOActivity.launchPhotoSources(this, launchIntent);
    }

    /**
     * The view id doubles as the toggle state: 0 means collapsed, so a tap expands and shows the
     * minus icon; any other id collapses the section.
     */
    public void onClickPlusMinus(View view) {
        LinearLayout contentContainer = (LinearLayout) view.getTag();
        if (view.getId() == 0) {
            ((ImageView) view).setImageResource(R.drawable.btn_minus);
            view.setId(1);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            ((ImageView) view).setImageResource(R.drawable.btn_plus);
            view.setId(0);
            contentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickShoppingCart(View v) {
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing cart activity in the task instead of
        // stacking a new one, and REFERRAL tells the cart which screen opened it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("REFERRAL", ActivityProductDetails.class.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        /*
         * Set the layout of the ViewPager, for product images (to be same width and height), depending on screen size.
         * The layout will span the entire width of the screen and its height will be 5/7 of the width.
         */
        viewPager = (ViewPager) findViewById(R.id.viewpager_product_images);
        // The height is 5/7 of the width; for example, a width of 1080 gives a factor of about
        // 154.29 and a height of (int) 771.43 = 771.
        int width = PioUtils.getScreenWidth(this);
        float factor = (float) width / 7;
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (factor * 5)));

        indicatorsLayout = (LinearLayout) findViewById(R.id.layout_images_dot_indicators);

        scrollView = (CustomScrollView) findViewById(R.id.scroll_view_info);
        detailsContainer = (LinearLayout) findViewById(R.id.container_product_details);
        itemDetailsView = findViewById(R.id.item_details);

        createItContainer = findViewById(R.id.container_create_it);
        // The main and sticky bars use the same child ids, so each view is looked up inside its
        // own container.
        priceStartingAtText = (TextView) createItContainer.findViewById(R.id.textview_price_starting_at);
        retailPriceText = (TextView) createItContainer.findViewById(R.id.textview_retail_price);
        createItButton = createItContainer.findViewById(R.id.button_create_it);

        stickyCreateItContainer = findViewById(R.id.container_create_it_sticky);
        stickyCreateItButton = stickyCreateItContainer.findViewById(R.id.button_create_it);
        stickyPriceStartingAtText = (TextView) stickyCreateItContainer.findViewById(R.id.textview_price_starting_at);
        stickyRetailPriceText = (TextView) stickyCreateItContainer.findViewById(R.id.textview_retail_price);

        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);

        shippingInfoView = findViewById(R.id.item_shipping_info);

        scrollView.setScrollViewChangedListener(new CustomScrollView.ScrollViewChangedListener() {

            @Override
            public void onScrollViewChanged(int left, int top, int oldLeft, int oldTop) {
                // The scroll analytics event is sent only once per activity instance.
                if (!scrollTracked) {
                    scrollTracked = true;
                    AnalyticsTracker.getInstance(ActivityProductDetails.this).trackEvent(new AnalyticsEvent("Product Details", "Product Details - Scroll Down", "Product Details - Scroll Down", 0L));
                }
                // Get hit rectangle for main product images container.
                scrollView.getHitRect(hitRect);
                // getLocalVisibleRect returns false once the pager is entirely scrolled out of
                // view, and then the sticky bar is shown; hitRect is reused so each scroll event
                // allocates nothing.
                if (!viewPager.getLocalVisibleRect(hitRect)) {
                    stickyCreateItContainer.setVisibility(View.VISIBLE);
                } else {
                    stickyCreateItContainer.setVisibility(View.GONE);
                }
            }

        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag makes the next onResume fetch again for the new intent.
        dataFetched = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (batchTask != null) {
            // Cancels any batch still running when the screen is left; dataFetched stays false
            // unless the fetch succeeded, so onResume fetches again.
            batchTask.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchProductData();
    }

}
