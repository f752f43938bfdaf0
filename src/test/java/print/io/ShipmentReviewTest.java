/*
 * Robolectric tests for ActivityShipmentReview, the screen that splits the cart into shipments,
 * shows each one's shipping method and cost, and totals the order. Each test calls start, which
 * puts a cart and two saved addresses in place, launches the activity with a chosen address index
 * and waits for pricing to settle. The tests then read the rendered cards and totals, click
 * buttons and dialogs, and check which activity starts next. start must run before any helper that
 * reads the activity field a or the cart field.
 */
package print.io;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import print.io.beans.Product;
import print.io.beans.ShipInfo;
import print.io.beans.cart.Cart;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import unnamed.OrderSession;
import unnamed.SaveCartTask;

public class ShipmentReviewTest extends ScreenTest {

    ActivityShipmentReview a;
    Cart cart;

    /**
     * Builds a cart item from minimal product and variant JSON that carries only a name or SKU and
     * an empty PriceInfo, with the given unit price.
     */
    static CartItem item(String name, String sku, double price) throws Exception {
        return new CartItem(new Product(new JSONObject("{Name:'" + name + "',PriceInfo:{}}")),
                new ProductVariant(new JSONObject("{Sku:'" + sku + "',PriceInfo:{}}")), null, 0, null, 1, price, 1);
    }

    static CartItem[] three() throws Exception {
        return new CartItem[] { item("Canvas", "CANVAS-8X10", 29.99), item("Pillow", "PILLOW-16", 34.99),
                item("Photo Prints", "PRINTS-4X6", 9.99) };
    }

    /**
     * Replaces the cart, the saved addresses and the activity on every call, so one test can
     * launch the screen several times in a row.
     */
    void start(int address, CartItem... items) throws Exception {
        cart = new Cart(new ArrayList<>(Arrays.asList(items)));
        // The cart is put in ActivitySideMenu's static field by reflection; later checks on cart
        // see the removals the screen makes.
        ReflectionHelpers.setStaticField(ActivitySideMenu.class, "cart", cart);
        // Saves two addresses: index 0 is complete, index 1 has only a Canadian country code, and
        // CHOSEN_ADDRESS picks one of them by index.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString(Address.PREFS_KEY,
                "[{FirstName:Ann,LastName:Lee,Line1:'1 Main St',City:Town,State:NY,PostalCode:'10001',"
                        + "Phone:'555',CountryCode:US},{CountryCode:CA}]").commit();
        // Clears the record of the latest dialog, so a dialog left from an earlier start cannot
        // end the wait below too soon.
        ShadowAlertDialog.reset();
        a = Robolectric.buildActivity(ActivityShipmentReview.class,
                new Intent().putExtra("CHOSEN_ADDRESS", address)).setup().get();
        // Waits until one of three outcomes happens: prices fetched, the activity finishing, or an
        // alert dialog showing.
        await(() -> (boolean) getField(a, "pricesFetched") || a.isFinishing() || getLatestAlertDialog() != null);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void ok() {
        // Button -1 is AlertDialog.BUTTON_POSITIVE.
        click(getLatestAlertDialog().getButton(-1));
    }

    static String msg() {
        return shadowOf(getLatestAlertDialog()).getMessage().toString();
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    ViewGroup card(int i) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.shipment_review_container)).getChildAt(i);
    }

    /**
     * Checks one shipment card: its title, method, cost and item names in display order, and that
     * no extra item rows exist.
     */
    void assertCard(int i, String title, String method, String price, String... items) {
        ViewGroup c = card(i), list = c.findViewById(R.id.elements_container);
        assertEquals(title, text(c, R.id.textview_name));
        assertEquals(method, text(c, R.id.button_shipping_method));
        assertEquals(price, text(c, R.id.textview_ship_cost_value));
        assertEquals(items.length, list.getChildCount());
        for (int k = 0; k < items.length; k++)
            assertEquals(items[k], text(list.getChildAt(k), R.id.textview_item_name));
    }

    /**
     * Tax is expected to be $0.00 in every case these tests cover.
     */
    void assertTotals(String items, String shipping, String total) {
        assertEquals(items, text(R.id.textview_items_price));
        assertEquals(shipping, text(R.id.textview_shipping_and_handling_price));
        assertEquals("$0.00", text(R.id.textview_tax_price));
        assertEquals(total, text(R.id.textview_order_total_price));
    }

    Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void reviewsShipments() throws Exception {
        // Copies the three items into a four-slot array and adds a second Photo Prints, so the
        // second card must list that item twice rather than merge the two.
        CartItem[] items = Arrays.copyOf(three(), 4);
        items[3] = item("Photo Prints", "PRINTS-4X6", 9.99);
        start(0, items);
        View address = a.findViewById(R.id.layout_included_address);
        assertEquals("Ann Lee", text(address, R.id.textview_name));
        assertEquals("1 Main St", text(address, R.id.textview_address));
        assertEquals("Town NY 10001", text(address, R.id.textview_city_zip));
        assertEquals("United States", text(address, R.id.textview_country));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.shipment_review_container)).getChildCount());
        assertCard(0, "Shipment 1 of 2", "Freight", "$14.99", "Canvas", "Pillow");
        assertCard(1, "Shipment 2 of 2", "Standard", "$4.99", "Photo Prints", "Photo Prints");
        // Items 29.99 + 34.99 + 9.99 + 9.99 = 84.96, shipping 14.99 + 4.99 = 19.98, and their sum
        // is 104.94.
        assertTotals("$84.96", "$19.98", "$104.94");
        assertEquals(View.GONE, a.findViewById(R.id.layout_coupon_savings).getVisibility());
    }

    // single item, unshippable SKU, empty result, failed request
    @Test
    public void reviewBranches() throws Exception {
        // A single item skips the review and goes straight to payment, carrying the 14.99 freight
        // price.
        start(0, item("Canvas", "CANVAS-8X10", 29.99));
        Intent i = next();
        assertEquals(ActivityPaymentMethod.class.getName(), i.getComponent().getClassName());
        assertEquals(14.99, (double) getField(i.getSerializableExtra("SHIP_INFO"), "shippingPrice"), 0.001);
        assertTrue(a.isFinishing());

        // Address 1 cannot receive this SKU: the activity stays open until the dialog is
        // confirmed.
        start(1, item("Phone Case", "CASE-PHONE-BLACK", 24.99));
        assertEquals("We cannot ship Phone Case to this address.", msg());
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());

        // An unknown SKU yields an empty result and the generic fetch error.
        start(0, item("Mystery", "NO-SUCH-SKU", 1));
        assertEquals("The data could not be fetched. Please try again.", msg());

        // Points the base URL at a local port with nothing listening, so the price request fails
        // and the activity closes.
        PIO.getConfig().setBaseUrl("http://127.0.0.1:1/");
        start(0, three());
        assertTrue(a.isFinishing());
    }

    @Test
    public void changesShippingMethod() throws Exception {
        start(0, three());
        // The coupon is set before the method changes, so the recalculation includes the savings.
        ReflectionHelpers.setField(cart, "couponCode", "SAVE10");
        click(card(1).findViewById(R.id.button_shipping_method));
        // Item 1 of the method list is Express, which costs 12.99.
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        await(() -> a.findViewById(R.id.layout_coupon_savings).getVisibility() == View.VISIBLE);
        assertCard(1, "Shipment 2 of 2", "Express", "$12.99", "Photo Prints");
        assertCard(0, "Shipment 1 of 2", "Freight", "$14.99", "Canvas", "Pillow");
        assertEquals("-$7.50", text(R.id.textview_coupon_savings));
        // Items 29.99 + 34.99 + 9.99 = 74.97, shipping 14.99 + 12.99 = 27.98, and 74.97 + 27.98 −
        // 7.50 = 95.45.
        assertTotals("$74.97", "$27.98", "$95.45");
    }

    @Test
    public void removesShipments() throws Exception {
        start(0, three());
        File saved = new File(getApplication().getFilesDir(), SaveCartTask.FILE_NAME);
        assertFalse(saved.exists());
        click(card(0).findViewById(R.id.button_remove_items));
        assertEquals("Are you sure?", msg());
        ok();
        assertEquals(1, cart.getItems().size());
        assertEquals("PRINTS-4X6", cart.getItems().get(0).getProductVariant().getSku());
        assertEquals(1, a.orderItems.size());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.shipment_review_container)).getChildCount());
        // The remaining card keeps its original title "Shipment 2 of 2" and is not renumbered.
        assertCard(0, "Shipment 2 of 2", "Standard", "$4.99", "Photo Prints");
        assertTotals("$9.99", "$4.99", "$14.98");
        // Submits a no-op to OrderSession and blocks on it before checking that the removal wrote
        // the cart file.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        OrderSession.execute(done);
        done.get();
        assertTrue(saved.exists());

        click(card(0).findViewById(R.id.button_remove_items));
        ok();
        assertTrue(cart.getItems().isEmpty());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.shipment_review_container)).getChildCount());
        // Removing the last shipment leaves an empty cart and sends the user to featured products.
        assertEquals(ActivityFeaturedProducts.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // also with an empty cart
    @Test
    public void placesOrder() throws Exception {
        start(0, three());
        clickOn(a, "Place order");
        Intent i = next();
        assertEquals(ActivityPaymentMethod.class.getName(), i.getComponent().getClassName());
        ShipInfo info = (ShipInfo) i.getSerializableExtra("SHIP_INFO");
        assertEquals("Ann", ((Address) getField(info, "shipToAddress")).getFirstName());
        // 14.99 + 4.99 shipping; the total string $94.95 is items 74.97 plus that 19.98.
        assertEquals(19.98, (double) getField(info, "shippingPrice"), 0.001);
        assertEquals("$94.95", getField(info, "total"));
        // The same list object is handed to OrderSession, not a copy.
        assertSame(a.orderItems, OrderSession.orderItems);
        assertEquals(3, OrderSession.orderItems.size());

        // Launched with no items: placing the order only shows a toast and starts nothing.
        start(0);
        clickOn(a, "Place order");
        assertEquals("Your shopping cart is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void helpAndBack() throws Exception {
        start(0, three());
        clickOn(a, "Help");
        assertEquals("Check each shipment and its shipping method, then place your order.", msg());
        assertFalse(a.isFinishing());
        clickOn(a, "Back");
        assertTrue(a.isFinishing());
    }
}
