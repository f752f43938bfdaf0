/*
 * Robolectric tests that drive the product customization screen from start to end. Each test
 * builds launch intents whose photos have stubUrl() addresses, starts the activity through start,
 * waits until its photos are ready, then clicks views and answers dialogs. It checks results
 * through views, dialogs, toasts and private fields read by reflection. The static session state
 * is cleared before each test and on each start, so designs from other starts don't carry over;
 * keepsDesign builds an activity without start to show a design kept in that state.
 */
package print.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Space;
import print.io.view.CustomizeProductView;

import unnamed.EditSession;

public class CustomizeProductTest extends ScreenTest {
    /**
     * Controller and activity of the latest start; each start replaces both.
     */
    ActivityController<ActivityCustomizeProduct> c;
    ActivityCustomizeProduct a;

    /**
     * Reads the activity's private static sessionState by reflection.
     */
    static ActivityCustomizeProduct.SessionState session() {
        return getStaticField(ActivityCustomizeProduct.class, "sessionState");
    }

    /**
     * Runs before each test so no design is carried over from another test.
     */
    @Before
    public void clearDesign() {
        session().clearSession();
    }

    /**
     * Parcels photos under keys n0, n1, … with Id i+1 and Index i; the first n use images/p<i>.png
     * and the rest the given bad paths. Example: in(2, sku, 2, "x") gives n0 and n1 with good URLs
     * and n2 with stubUrl() + "x".
     */
    static Intent in(int id, String sku, int n, String... bad) throws Exception {
        Bundle b = new Bundle();
        for (int i = 0; i < n + bad.length; i++) {
            b.putParcelable("n" + i, new GenericPhoto(new JSONObject().put("Id", i + 1).put("Index", i)
                    .put("Url", stubUrl() + (i < n ? "images/p" + i + ".png" : bad[i - n]))));
        }
        return new Intent().putExtra("PRODUCT_ID", id).putExtra("PRODUCT_VARIANT_SKU", sku).putExtra("PHOTOS", b);
    }

    /**
     * Clearing the session first makes each start a new design.
     */
    void start(Intent i) throws Exception {
        clearDesign();
        c = Robolectric.buildActivity(ActivityCustomizeProduct.class, i).setup();
        a = c.get();
        ready(null);
    }

    /**
     * Waits until the activity is finishing, or has a photosLatch that differs from old and has
     * counted down to zero; passing the latch from before a pause keeps the wait from ending on
     * that old latch.
     */
    void ready(Object old) throws Exception {
        await(() -> {
            CountDownLatch l = getField(a, "photosLatch");
            return a.isFinishing() || l != old && l != null && l.getCount() == 0;
        });
    }

    View v(int id) {
        return a.findViewById(id);
    }

    void click(int id) {
        v(id).performClick();
        idle();
    }

    Space space() {
        return ((CustomizeProductView) v(R.id.customize_product_view)).getSpace();
    }

    CustomizeProduct design() {
        return getField(a, "customizeProduct");
    }

    ViewGroup strip() {
        return (ViewGroup) v(R.id.linearlayout_photos);
    }

    /**
     * Message of the latest alert dialog.
     */
    static String msg() {
        return msg(ShadowAlertDialog.getLatestAlertDialog());
    }

    static String msg(Object d) {
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    /**
     * Clicks a button of the latest alert dialog, e.g. AlertDialog.BUTTON_POSITIVE, then lets
     * queued main-thread work run.
     */
    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Clicks the view and checks that the latest toast shows the given string resource.
     */
    void toast(int id, int text) {
        click(id);
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Down, move and up all at one point, so the drag starts and drops at (x, y).
     */
    void drag(View img, float x, float y) {
        for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            img.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
        }
    }

    @Test
    public void startsDesign() throws Exception {
        // Two good photos and two bad paths: the strip holds only the two loaded photos, and the
        // failure is reported in exactly one dialog.
        start(in(2, "CANVAS-8X10", 2, "nothing/x.png", "nothing/y.png"));
        assertSame(design().getSpaces().get(0), space());
        assertEquals(2, strip().getChildCount());
        // The second photo's progress bar is hidden and its image is set once it has loaded.
        assertEquals(View.GONE, strip().getChildAt(1).findViewById(R.id.progress).getVisibility());
        assertNotNull(((ImageView) strip().getChildAt(1).findViewById(R.id.image)).getDrawable());
        // The default layout is filled right away, so the auto-arrange prompt stays hidden.
        assertTrue(space().isFull());
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> a.getString(R.string.problem_downloading_some_photos).equals(msg(d))).count());
        assertEquals(View.GONE, v(R.id.layout_auto_arrange).getVisibility());
        // With the Collage build option the space starts empty and the auto-arrange prompt shows.
        Intent collage = in(2, "CANVAS-8X10", 2).putExtra("PRODUCT_BUILD_OPTION_NAMES", list("Collage"));
        start(collage);
        assertTrue(space().isEmpty());
        assertEquals(View.VISIBLE, v(R.id.layout_auto_arrange).getVisibility());
        // With auto-arrange switched on in the config, the same intent starts with a full space.
        PIO.getConfig().setAutoArrange(true);
        start(collage);
        assertTrue(space().isFull());
        // No photos: once previewReady is false, the loading view is gone and photosDispatched
        // stays false.
        start(in(2, "CANVAS-8X10", 0));
        await(() -> !(boolean) getField(a, "previewReady"));
        idle();
        assertEquals(View.GONE, ((View) getField(a, "loadingView")).getVisibility());
        assertFalse((boolean) getField(a, "photosDispatched"));
        // No product id, or an id without a variant sku, makes the screen finish.
        start(new Intent());
        assertTrue(a.isFinishing());
        start(new Intent().putExtra("PRODUCT_ID", 2));
        assertTrue(a.isFinishing());
    }

    static ArrayList<String> list(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void savesAndEditsCartItem() throws Exception {
        // The save waits both for the screen to finish and for the file named like
        // SaveCartTask.FILE_NAME to exist.
        start(in(10, "CASE-PHONE-BLACK", 2));
        click(R.id.textview_save_to_cart);
        await(() -> a.isFinishing() && new File(a.getFilesDir(), "cart").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The saved item keeps a preview image file and both selected photos.
        CartItem item = a.getCart().getItems().get(0);
        assertTrue(new File(item.getProductImage()).exists());
        assertEquals(2, item.getSelectedPhotosJson().size());
        // The quantity is changed before editing so that re-saving can be checked to keep it.
        item.setQuantity(3);
        // EditSession.cartItem together with the EDIT extra reopens the saved item: product,
        // variant, design, colour and photos come from it.
        EditSession.cartItem = item;
        start(new Intent().putExtra("EDIT", true).putExtra("CART_ITEM_POSITION", 0));
        assertEquals(10, a.product.getId());
        assertEquals("CASE-PHONE-BLACK", a.productVariant.getSku());
        assertSame(item.getCustomizeProduct(), design());
        // Opaque black, as the BLACK variant gives.
        assertEquals(0xFF000000, (int) getField(a, "selectedColor"));
        assertEquals(2, strip().getChildCount());
        // The photos bundle is put back into the intent from the item.
        assertEquals(2, a.getIntent().getBundleExtra("PHOTOS").size());
        // Saving an edit replaces the item: still one item, a new object, quantity 3 kept.
        click(R.id.textview_save_to_cart);
        await(() -> a.isFinishing());
        assertEquals(1, a.getCart().getItems().size());
        assertNotSame(item, a.getCart().getItems().get(0));
        assertEquals(3, a.getCart().getItems().get(0).getQuantity());
        // Cleared so the next start is a new design again.
        EditSession.cartItem = null;
        // The first space of the saved coaster design carries quantity 4.
        start(in(3, "COASTERS-SET", 1));
        click(R.id.textview_save_to_cart);
        await(() -> a.isFinishing());
        assertEquals(4, a.getCart().getItems().get(1).getCustomizeProduct().getSpaces().get(0).getQuantity());
        // Calendar: selecting index 13 in the page spinner shows space 13. Saving the incomplete
        // design shows the complete_design message, switches to space index 1 and keeps the screen
        // open.
        start(in(7, "CALENDAR-WALL", 1));
        ((Spinner) v(R.id.spinner_product_page_titles)).setSelection(13);
        idle();
        assertSame(design().getSpaces().get(13), space());
        click(R.id.textview_save_to_cart);
        assertEquals(a.getString(R.string.complete_design), msg());
        assertSame(design().getSpaces().get(1), space());
        assertFalse(a.isFinishing());
    }

    @Test
    public void dragsPhotoOntoLayer() throws Exception {
        // Collage starts with empty layers, so one drop can be checked alone.
        start(in(2, "CANVAS-8X10", 2).putExtra("PRODUCT_BUILD_OPTION_NAMES", list("Collage")));
        View pv = v(R.id.customize_product_view);
        int[] l = new int[2];
        pv.getLocationOnScreen(l);
        // Drops the second photo (Id 2) 5 pixels up and left of the product view's centre in
        // screen coordinates; it lands in the first layer, and only that photo shows its check
        // mark.
        drag(strip().getChildAt(1).findViewById(R.id.image), l[0] + pv.getWidth() / 2f - 5, l[1] + pv.getHeight() / 2f - 5);
        assertEquals(2, space().getLayers().get(0).getContainer().photoData.getId());
        assertNull(space().getLayers().get(1).getContainer());
        assertEquals(View.VISIBLE, strip().getChildAt(1).findViewById(R.id.imageview_check).getVisibility());
        assertEquals(View.INVISIBLE, strip().getChildAt(0).findViewById(R.id.imageview_check).getVisibility());
    }

    @Test
    public void arrangesPhotos() throws Exception {
        // The second auto-arrange choice hides the prompt without filling the space; the second
        // edit tool then fills it, while with no photos the same tool leaves the space empty.
        start(in(2, "CANVAS-8X10", 2).putExtra("PRODUCT_BUILD_OPTION_NAMES", list("Collage")));
        ((ViewGroup) v(R.id.layout_auto_arrange)).getChildAt(1).performClick();
        assertEquals(View.GONE, v(R.id.layout_auto_arrange).getVisibility());
        assertTrue(space().isEmpty());
        ((ViewGroup) v(R.id.edit_tools)).getChildAt(1).performClick();
        assertTrue(space().isFull());
        start(in(2, "CANVAS-8X10", 0));
        ((ViewGroup) v(R.id.edit_tools)).getChildAt(1).performClick();
        assertTrue(space().isEmpty());
    }

    @Test
    public void movesThroughPages() throws Exception {
        // Coaster type 4 gives pages Page 1 to Page 4; back steps one page, and on the last page
        // save shows and next is gone.
        start(in(3, "COASTERS-SET", 1).putExtra("PRODUCT_COASTERS_TYPE", 4));
        assertEquals("Page 1", text(R.id.textview_current_page));
        assertEquals(View.INVISIBLE, v(R.id.textview_save_to_cart).getVisibility());
        click(R.id.textview_next_edit);
        assertEquals("Page 2", text(R.id.textview_current_page));
        assertSame(design().getSpaces().get(1), space());
        click(R.id.customize_back);
        assertEquals("Page 1", text(R.id.textview_current_page));
        for (int i = 0; i < 3; i++) {
            click(R.id.textview_next_edit);
        }
        assertEquals("Page 4", text(R.id.textview_current_page));
        assertEquals(View.VISIBLE, v(R.id.textview_save_to_cart).getVisibility());
        assertEquals(View.GONE, v(R.id.textview_next_edit).getVisibility());
        // Pillow pages are Front and Back. After the first auto-arrange choice, going to Back asks
        // whether to repeat the front's look, and OK gives the back's two layers the same photo
        // data as the front's.
        start(in(9, "PILLOW-16", 2));
        assertEquals("Front", text(R.id.textview_current_page));
        ((ViewGroup) v(R.id.layout_auto_arrange)).getChildAt(0).performClick();
        click(R.id.textview_next_edit);
        assertEquals(a.getString(R.string.same_look_for_back_side_pillow), msg());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Back", text(R.id.textview_current_page));
        for (int i = 0; i < 2; i++) {
            assertSame(design().getSpaces().get(0).getLayers().get(i).getContainer().photoData,
                    space().getLayers().get(i).getContainer().photoData);
        }
        // Calendar and cube show the page spinner in place of the page label.
        start(in(7, "CALENDAR-WALL", 1));
        assertEquals(View.VISIBLE, v(R.id.spinner_product_page_titles).getVisibility());
        assertEquals(View.GONE, v(R.id.textview_current_page).getVisibility());
        start(in(8, "CUBE-3IN", 1));
        assertEquals(View.VISIBLE, v(R.id.spinner_product_page_titles).getVisibility());
    }

    @Test
    public void changesLayout() throws Exception {
        // The layout picker offers three options; picking the second closes it, gives the shown
        // first space four image layers and writes Collage into the intent's build option names.
        start(in(2, "CANVAS-8X10", 2));
        click(R.id.textview_layout);
        assertEquals(View.VISIBLE, v(R.id.layout_product_options).getVisibility());
        GridView grid = (GridView) v(R.id.gridview_product_options);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(View.GONE, v(R.id.layout_product_options).getVisibility());
        assertEquals(4, design().getSpaces().get(0).getImageLayersCount());
        assertSame(design().getSpaces().get(0), space());
        assertEquals(list("Collage"), a.getIntent().getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"));
        // Phone case and calendar refuse a layout change, each with its own toast.
        start(in(10, "CASE-PHONE-BLACK", 1));
        toast(R.id.textview_layout, R.string.feature_not_available);
        start(in(7, "CALENDAR-WALL", 1));
        toast(R.id.textview_layout, R.string.single_layout_information);
    }

    @Test
    public void changesBackground() throws Exception {
        // The background tool opens the colour chooser for result with the current sku. The screen
        // is paused while the chooser runs and its second swatch is picked; the chooser's result
        // is fed back and the screen resumed.
        start(in(10, "CASE-PHONE-BLACK", 1));
        CustomizeProduct design = design();
        click(R.id.edit_tools_change_background);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(49159, r.requestCode);
        assertEquals(ActivityCaseColorStyle.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("CASE-PHONE-BLACK", r.intent.getStringExtra("PRODUCT_VARIANT_SKU"));
        // Taken before the pause so that ready waits for a new latch after resume.
        Object latch = getField(a, "photosLatch");
        c.pause();
        ActivityCaseColorStyle chooser = Robolectric.buildActivity(ActivityCaseColorStyle.class, r.intent).setup().get();
        ViewGroup swatches = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> swatches.getChildCount() == 2);
        swatches.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(a).receiveResult(r.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        c.resume();
        ready(latch);
        // The design object survives the colour change; the colour becomes opaque white and the
        // sku the white variant's.
        assertSame(design, design());
        assertEquals(0xFFFFFFFF, (int) getField(a, "selectedColor"));
        assertEquals("CASE-PHONE-WHITE", a.productVariant.getSku());
    }

    @Test
    public void showsHelp() throws Exception {
        // With PLAY_HELP_VIDEO set, starting the screen opens the animated help for result; an OK
        // result clears the flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PLAY_HELP_VIDEO", true).commit();
        start(in(2, "CANVAS-8X10", 1));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(56797, r.requestCode);
        assertEquals(ActivityAnimatedHelp.class.getName(), r.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertFalse(a.getSharedPrefs().getBoolean("PLAY_HELP_VIDEO", true));
        // The help icon shows the canvas help text; its neutral button and the info view each open
        // the animated help again with the same request code.
        click(R.id.imageview_help_circle);
        assertEquals(a.getString(R.string.help_text_canvas_customize), msg());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(56797, shadowOf(a).getNextStartedActivityForResult().requestCode);
        click(R.id.customize_info);
        assertEquals(56797, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void addsPhotos() throws Exception {
        // Add opens photo upload for result with ADD_MORE_PHOTOS true, and the screen stays open.
        start(in(2, "CANVAS-8X10", 1));
        click(R.id.imageview_add);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(49153, r.requestCode);
        assertEquals(ActivityImageUpload.class.getName(), r.intent.getComponent().getClassName());
        assertTrue(r.intent.getBooleanExtra("ADD_MORE_PHOTOS", false));
        assertFalse(a.isFinishing());
    }

    @Test
    public void switchesTabs() throws Exception {
        start(in(2, "CANVAS-8X10", 1));
        // The reset clears the first toast so the second check reads only its own.
        toast(R.id.textview_text, R.string.coming_soon);
        ShadowToast.reset();
        toast(R.id.textview_effects, R.string.coming_soon);
        // The options tab shows the edit tools, and a second click hides them.
        click(R.id.textview_options);
        assertEquals(View.VISIBLE, v(R.id.edit_tools).getVisibility());
        click(R.id.textview_options);
        assertEquals(View.GONE, v(R.id.edit_tools).getVisibility());
    }

    @Test
    public void leavesDesign() throws Exception {
        // Back asks for confirmation; OK on a new design opens photo upload without
        // ADD_MORE_PHOTOS, finishes and marks the session dirty.
        start(in(2, "CANVAS-8X10", 1));
        click(R.id.customize_back);
        assertEquals(a.getString(R.string.confirm_leaving_design), msg());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityImageUpload.class.getName(), r.getComponent().getClassName());
        assertFalse(r.getBooleanExtra("ADD_MORE_PHOTOS", true));
        assertTrue(a.isFinishing());
        assertTrue(session().dirty);
        // In edit mode a confirmed back only finishes; no activity is started.
        start(in(2, "CANVAS-8X10", 1).putExtra("EDIT", true));
        click(R.id.customize_back);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void keepsDesign() throws Exception {
        // Auto-arrange on, so the Collage design starts full.
        PIO.getConfig().setAutoArrange(true);
        Intent i = in(2, "CANVAS-8X10", 2).putExtra("PRODUCT_BUILD_OPTION_NAMES", list("Collage"));
        start(i);
        CustomizeProduct design = design();
        Object latch = getField(a, "photosLatch");
        // After a pause and resume a new photosLatch is set up, but the design object and its full
        // space stay.
        c.pause().resume();
        ready(latch);
        assertSame(design, design());
        assertTrue(space().isFull());
        // A second activity from the same intent, built without start clearing the session, gets
        // the same design object from the static session state.
        c.pause();
        c = Robolectric.buildActivity(ActivityCustomizeProduct.class, i).setup();
        a = c.get();
        ready(null);
        assertSame(design, design());
    }
}
