/*
 * Tests of the batch request runner, the list finders on parsed beans, and building a design from
 * product build options. batch() makes a BatchTask on a set-up payment method activity whose
 * callbacks append to calls; the requests are lambdas that append too, so the list records the
 * order of everything that ran. list() turns JSON text into beans through RestClient.parseList.
 */
package print.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipOption;
import print.io.network.RestClient;
import unnamed.BatchTask;
import unnamed.PioUtils;

public class RulesTest extends ScreenTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    final List<String> calls = new ArrayList<>();

    BatchTask batch() {
        return new BatchTask(Robolectric.buildActivity(ActivityPaymentMethod.class).setup().get()) {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }
        };
    }

    @Test
    public void batchRunsRequestsInOrderWithThoseAddedWhileRunningThenSucceeds() throws Exception {
        // The first request queues "c" while it runs, and the expected order a, b, c, success
        // shows that requests added during the run go after those already queued.
        final BatchTask batch = batch();
        batch.add(() -> {
            batch.add(() -> calls.add("c"));
            return calls.add("a");
        });
        batch.add(() -> calls.add("b"));
        batch.execute();
        await(() -> calls.size() == 4);
        assertEquals(asList("a", "b", "c", "success"), calls);
    }

    @Test
    public void batchStopsAtAFailedRequestAndFails() throws Exception {
        BatchTask batch = batch();
        // A throwing request stops the batch: "b" never runs and only the failure callback is
        // recorded.
        batch.add(() -> {
            throw new java.io.IOException("refused");
        });
        batch.add(() -> calls.add("b"));
        batch.execute();
        await(() -> calls.size() == 1);
        assertEquals(asList("failure"), calls);
    }

    @Test
    public void cancelledBatchCallsNothing() throws Exception {
        final BatchTask batch = batch();
        batch.add(() -> calls.add("a"));
        // Cancelling inside the second request still lets it finish adding "b", but "c" and
        // success never appear; the sleep and idle give any late callback time to show up before
        // the check.
        batch.add(() -> {
            batch.cancel();
            return calls.add("b");
        });
        batch.add(() -> calls.add("c"));
        batch.execute();
        await(() -> calls.size() == 2);
        Thread.sleep(300);
        idle();
        assertEquals(asList("a", "b"), calls);
    }

    static <T> List<T> list(Class<T> type, String json) throws Exception {
        return RestClient.parseList(new JSONArray(json), type);
    }

    @Test
    public void findersFindByKeyOrDefault() throws Exception {
        // Unquoted keys and values are accepted by org.json's lenient parsing. Each finder returns
        // null when nothing matches; findDefaultOption picks the option flagged IsDefault, falls
        // back to the only option when none is flagged, and returns null on an empty list.
        List<Product> products = list(Product.class, "[{Id:1,Name:A,PriceInfo:{}},{Id:2,Name:B,PriceInfo:{}}]");
        assertEquals("B", Product.findById(products, 2).getName());
        assertNull(Product.findById(products, 3));
        List<ProductVariant> variants = list(ProductVariant.class, "[{Sku:X,PriceInfo:{}},{Sku:Y,PriceInfo:{}}]");
        assertEquals("Y", ProductVariant.findBySku(variants, "Y").getSku());
        assertNull(ProductVariant.findBySku(variants, "Z"));
        List<ShipOption> options = list(ShipOption.class, "[{Id:1,Price:{}},{Id:2,Price:{},IsDefault:true}]");
        assertEquals(2, ShipOption.findDefaultOption(options).getId());
        assertEquals(1, ShipOption.findDefaultOption(options.subList(0, 1)).getId());
        assertNull(ShipOption.findDefaultOption(new ArrayList<ShipOption>()));
        assertEquals(1, ShipOption.findById(options, 1).getId());
        assertNull(ShipOption.findById(options, 3));
    }

    @Test
    public void newDesignTakesOneSpacePerNamedOptionOrCoaster() throws Exception {
        // Option One has two spaces of one image layer each; option Two has one space of two
        // layers.
        List<ProductBuildOption> options = list(ProductBuildOption.class, "[{Name:One,Spaces:[" + space(1) + ","
                + space(1) + "]},{Name:Two,Spaces:[" + space(2) + "]}]");
        // Without names the design gets two one-layer spaces. With names Two, One, Two it gets one
        // space per name in that order, each with that option's layer count. For coasters given
        // only Two and a last argument of 4, it gets four two-layer spaces.
        CustomizeProduct design = PioUtils.createCustomizeProduct(2, null, options, null, 1);
        assertEquals(asList(1, 1), layers(design));
        design = PioUtils.createCustomizeProduct(2, null, options, asList("Two", "One", "Two"), 1);
        assertEquals(asList(2, 1, 2), layers(design));
        design = PioUtils.createCustomizeProduct(Constants.ProductIds.COASTERS, null, options.subList(1, 2), null, 4);
        assertEquals(asList(2, 2, 2, 2), layers(design));
    }

    /**
     * Builds a 10x10 space holding the given number of 5x5 image layers, with commas only between
     * elements.
     */
    static String space(int layers) {
        StringBuilder json = new StringBuilder("{Width:10,Height:10,Layers:[");
        for (int i = 0; i < layers; i++) {
            json.append(i == 0 ? "" : ",").append("{Type:Image,Width:5,Height:5}");
        }
        return json.append("]}").toString();
    }

    /**
     * Image layer count of each space, in space order.
     */
    static List<Integer> layers(CustomizeProduct design) {
        List<Integer> counts = new ArrayList<>();
        design.getSpaces().forEach(space -> counts.add(space.getImageLayersCount()));
        return counts;
    }
}
