/*
 * Robolectric tests of the product details screen, run against the stub server and fresh config
 * that ScreenTest sets up before each test. Helpers build the activity with a product id extra,
 * and await drives the main looper until the screen has its data or is finishing. Other helpers
 * read text views, press Create it and take the next activity started for result from the shadow.
 * Most tests start a product, act on a view, then check which screen was launched with which
 * extras, or which dialog, toast or visibility resulted. Config changes are made before the start
 * they are meant to affect.
 */
package print.io;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static print.io.Constants.ProductIds.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ProductDetailsTest extends ScreenTest {

    /**
     * Extra key under which the coasters type reaches the upload screen; it is read with default
     * 0, so a missing extra shows as 0.
     */
    static final String TYPE = "PRODUCT_COASTERS_TYPE";

    /**
     * setup() runs create, start and resume, then returns at once, before any background fetch
     * answers; fetchErrors relies on this to wait for the error dialog itself.
     */
    static ActivityProductDetails open(int id) {
        return Robolectric.buildActivity(ActivityProductDetails.class, new Intent().putExtra("PRODUCT_ID", id))
                .setup().get();
    }

    static ActivityProductDetails start(int id) throws Exception {
        final ActivityProductDetails a = open(id);
        // Stopping on either outcome keeps a failed fetch that finishes the screen from running
        // into the 10 second timeout; callers assert which outcome held.
        await(() -> a.dataFetched || a.isFinishing());
        return a;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(ActivityProductDetails a, int id) {
        return text(a.findViewById(id));
    }

    static void createIt(ActivityProductDetails a) {
        a.findViewById(R.id.button_create_it).performClick();
        idle();
    }

    /**
     * Asserts that the next intent started for result carries request code 49153 and targets the
     * given class; if nothing was started, r is null and the test errors here.
     */
    static Intent launched(ActivityProductDetails a, Class<?> screen) {
        IntentForResult r = none(a);
        assertEquals(49153, r.requestCode);
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        return r.intent;
    }

    static Intent upload(ActivityProductDetails a) {
        return launched(a, ActivityImageUpload.class);
    }

    /**
     * Takes the next intent started for result from the shadow, so each call moves past one; null
     * means nothing more was started, which assertNull(none(a)) checks.
     */
    static IntentForResult none(ActivityProductDetails a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Presses Create it and returns the TYPE extra of the upload intent, or 0 when it has none.
     */
    static int coastersType(ActivityProductDetails a) {
        createIt(a);
        return upload(a).getIntExtra(TYPE, 0);
    }

    static ViewGroup dots(ActivityProductDetails a) {
        return a.findViewById(R.id.layout_images_dot_indicators);
    }

    /**
     * Returns the drawable resource the i-th indicator's background was created from, so tests
     * compare it with R.drawable ids.
     */
    static int dot(ActivityProductDetails a, int i) {
        return shadowOf(dots(a).getChildAt(i).getBackground()).getCreatedFromResId();
    }

    static String message() {
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Reads the whole body of the stub's productreadymail endpoint: the \A delimiter matches only
     * at the start of input, so next() returns everything. IOException is wrapped as unchecked so
     * this can be called inside an await lambda.
     */
    static String mails() {
        try (Scanner in = new Scanner(new URL(PIO.getConfig().getBaseUrl() + "productreadymail").openStream())) {
            return in.useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void showsProduct() throws Exception {
        ActivityProductDetails a = start(CANVAS);
        assertEquals("Canvas", text(a, R.id.textview_product_name));
        assertEquals("Starting at $29.99", text(a, R.id.textview_price_starting_at));
        TextView retail = a.findViewById(R.id.textview_retail_price);
        assertEquals("Retail $59.99", text(retail));
        assertEquals(VISIBLE, retail.getVisibility());
        // Strike-through is checked by masking the paint flags, because other flag bits may also
        // be set.
        assertTrue((retail.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(3, dots(a).getChildCount());
        ViewGroup paragraphs = a.findViewById(R.id.layout_content_items);
        assertEquals(2, paragraphs.getChildCount());
        assertEquals("Gallery-wrapped canvas.\n", text(paragraphs.getChildAt(0)));
        assertEquals("Ready to hang.", text(paragraphs.getChildAt(1)));
        ViewGroup rows = a.findViewById(R.id.layout_list_items);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("Size", text(row.findViewById(R.id.textview_details_key)));
        assertEquals("16x20 in", text(row.findViewById(R.id.textview_details_content)));
        assertEquals("7-10 business days", text(a, R.id.textview_shipping_info_arrival_text_fill));
        assertEquals("$14.99", text(a, R.id.textview_shipping_info_price_text_fill));

        // The direct launch product shows a "Price:" label, hides the retail price and has no
        // image dots.
        a = start(DIRECT_LAUNCH_PRODUCT);
        assertEquals("Price: $9.99", text(a, R.id.textview_price_starting_at));
        assertEquals(GONE, a.findViewById(R.id.textview_retail_price).getVisibility());
        assertEquals(0, dots(a).getChildCount());
        assertEquals("$2.99 each", text(start(MAGNETS).findViewById(R.id.textview_price_starting_at)));
    }

    // unknown product, failed request
    @Test
    public void fetchErrors() throws Exception {
        // Unknown id 999 leads to an error dialog while the screen stays open, so open is used
        // here because start would wait for data that never arrives.
        ActivityProductDetails a = open(999);
        await(() -> getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.error_fetching_data), message());
        assertFalse(a.isFinishing());
        // With the base URL pointed at port 1 on localhost the request fails, and start returns
        // because the screen is finishing.
        PIO.getConfig().setBaseUrl("http://127.0.0.1:1/");
        assertTrue(start(CANVAS).isFinishing());
    }

    @Test
    public void swipeMovesDot() throws Exception {
        ActivityProductDetails a = start(CANVAS);
        assertEquals(R.drawable.icon_indicator_selected, dot(a, 0));
        ((ViewPager) a.findViewById(R.id.viewpager_product_images)).setCurrentItem(2);
        assertEquals(R.drawable.icon_indicator_default, dot(a, 0));
        assertEquals(R.drawable.icon_indicator_selected, dot(a, 2));
    }

    @Test
    public void plusMinusTogglesDescription() throws Exception {
        ActivityProductDetails a = start(CANVAS);
        View p = a.findViewById(R.id.layout_content_items);
        // The toggle view is tagged with the paragraph container object itself, so findViewWithTag
        // finds it by that reference.
        View pm = a.getWindow().getDecorView().findViewWithTag(p);
        pm.performClick();
        assertEquals(GONE, p.getVisibility());
        pm.performClick();
        assertEquals(VISIBLE, p.getVisibility());
    }

    @Test
    public void scrollShowsStickyBar() throws Exception {
        ActivityProductDetails a = start(CANVAS);
        ScrollView sv = a.findViewById(R.id.scroll_view_info);
        View sticky = a.findViewById(R.id.container_create_it_sticky);
        View pager = a.findViewById(R.id.viewpager_product_images);
        sv.scrollTo(0, pager.getBottom());
        // Checks that the scroll really reached the pager's bottom, so the visibility checks below
        // mean something: at that offset the sticky bar shows, and at half of it the bar hides.
        assertEquals(pager.getBottom(), sv.getScrollY());
        assertEquals(VISIBLE, sticky.getVisibility());
        sv.scrollTo(0, pager.getBottom() / 2);
        assertEquals(GONE, sticky.getVisibility());
    }

    // photo products and coasters
    @Test
    public void createItLaunchesPhotoSources() throws Exception {
        ActivityProductDetails a = start(DIRECT_LAUNCH_PRODUCT);
        createIt(a);
        Intent i = upload(a);
        assertEquals(DIRECT_LAUNCH_PRODUCT, i.getIntExtra("PRODUCT_ID", 0));
        assertEquals("PRINTS-4X6", i.getStringExtra("PRODUCT_VARIANT_SKU"));
        // A non-zero coasters type in config goes straight into the upload intent with no choice
        // dialog.
        PIO.getConfig().setCoastersType(1);
        assertEquals(1, coastersType(start(COASTERS)));
        PIO.getConfig().setCoastersType(4);
        assertEquals(4, coastersType(start(COASTERS)));

        // With type 0, Create it opens the coasters dialog and starts nothing; the duplicate
        // choice gives type 1 and add more images gives 4, and each closes the dialog.
        PIO.getConfig().setCoastersType(0);
        a = start(COASTERS);
        createIt(a);
        View d = a.findViewById(R.id.dialog_coasters);
        assertEquals(VISIBLE, d.getVisibility());
        assertNull(none(a));
        a.findViewById(R.id.textview_duplicate).performClick();
        assertEquals(GONE, d.getVisibility());
        assertEquals(1, upload(a).getIntExtra(TYPE, 0));
        // The second press reopens the dialog so the other choice can be tested on the same
        // screen.
        createIt(a);
        a.findViewById(R.id.textview_add_more_images).performClick();
        assertEquals(4, upload(a).getIntExtra(TYPE, 0));
    }

    // minibooks: info message first
    @Test
    public void createItShowsInfoFirst() throws Exception {
        ActivityProductDetails a = start(MINIBOOKS);
        createIt(a);
        // Minibooks show an info dialog first; cancelling it starts nothing, and only the positive
        // button goes on to upload with variant MINIBOOK-S.
        AlertDialog d = getLatestAlertDialog();
        assertEquals("Minibooks hold up to 100 photos.", shadowOf(d).getTitle().toString());
        assertEquals("Pick them next.", shadowOf(d).getMessage().toString());
        d.cancel();
        idle();
        assertNull(none(a));
        createIt(a);
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("MINIBOOK-S", upload(a).getStringExtra("PRODUCT_VARIANT_SKU"));
    }

    // custom steps, unsupported, no variants
    @Test
    public void createItOtherProducts() throws Exception {
        // T-shirts go to the custom steps screen; product 14 gives an unsupported toast and
        // product 16 a variants error dialog, and neither starts a screen.
        ActivityProductDetails a = start(T_SHIRT);
        createIt(a);
        assertEquals(T_SHIRT, launched(a, ActivityCustomSteps.class).getIntExtra("PRODUCT_ID", 0));
        a = start(14);
        createIt(a);
        assertEquals(a.getString(R.string.product_not_supported), getTextOfLatestToast());
        assertNull(none(a));
        a = start(16);
        createIt(a);
        assertEquals(a.getString(R.string.error_fetching_product_variants), message());
        assertNull(none(a));
    }

    // photo sources disabled
    @Test
    public void photoSourcesDisabledSkipsDialogs() throws Exception {
        // With photo sources disabled, coasters go straight to type 1 and minibooks skip the info
        // dialog.
        PIO.getConfig().setPhotosourcesDisabled(true);
        assertEquals(1, coastersType(start(COASTERS)));
        ActivityProductDetails a = start(MINIBOOKS);
        createIt(a);
        assertEquals(MINIBOOKS, upload(a).getIntExtra("PRODUCT_ID", 0));
        assertNull(getLatestAlertDialog());
    }

    @Test
    public void comingSoonPostsMail() throws Exception {
        ActivityProductDetails a = start(15);
        createIt(a);
        // Product 15 opens a dialog fragment tagged with the activity class name, whose view is
        // the e-mail field.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(ActivityProductDetails.class.getName());
        AlertDialog d = (AlertDialog) f.getDialog();
        EditText e = (EditText) shadowOf(d).getView();
        e.setText("not-a-mail");
        // An invalid address gives a toast and leaves the dialog open; a valid one closes it.
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.not_valid_mail), getTextOfLatestToast());
        assertTrue(d.isShowing());
        e.setText("pd6@example.com");
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // The post is sent in the background, so the test polls the stub until it has recorded the
        // expected JSON body.
        await(() -> mails().contains("{\"Email\": \"pd6@example.com\", \"ProductId\": 15}"));
    }

    @Test
    public void cartAndBack() throws Exception {
        ActivityProductDetails a = start(CANVAS);
        clickOn(a, "Cart");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityShoppingCart.class.getName(), i.getComponent().getClassName());
        // The cart intent must carry exactly clear-top plus single-top and name this screen as the
        // referral; the screen stays open until back is pressed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, i.getFlags());
        assertEquals(ActivityProductDetails.class.getName(), i.getStringExtra("REFERRAL"));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.button_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultOkClosesScreen() throws Exception {
        ActivityProductDetails a = start(DIRECT_LAUNCH_PRODUCT);
        createIt(a);
        Intent i = upload(a);
        // A cancelled result leaves the screen open; RESULT_OK finishes it and passes RESULT_OK on
        // as its own result.
        shadowOf(a).receiveResult(i, RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(i, RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    }
}
