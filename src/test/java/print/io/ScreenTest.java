package print.io;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.EditSession;
import unnamed.OrderSession;

/**
 * Base of the screen tests: starts the stub server once per JVM, points the config at it and clears what the
 * screens keep in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    @Before
    public void resetState() throws Exception {
        ReflectionHelpers.setStaticField(PIO.class, "config", new PIOConfig());
        PIO.getConfig().setBaseUrl(stubUrl());
        ReflectionHelpers.setStaticField(ActivitySideMenu.class, "cart", null);
        EditSession.cartItem = null;
        OrderSession.orderItems = null;
    }

    static synchronized String stubUrl() throws Exception {
        String url = System.getProperty("stub.url");
        if (url == null) {
            final Process server = new ProcessBuilder("python3", "stubs/server.py", "0").start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            url = "http://127.0.0.1:" + line.substring("PORT ".length()) + "/";
            System.setProperty("stub.url", url);
        }
        return url;
    }

    /**
     * Runs the main looper, where the background requests answer, until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
        }
    }

    /**
     * Clicks the first view showing the text (or described by it), then runs the main looper.
     */
    static void clickOn(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
