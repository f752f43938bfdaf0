package print.io;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.Cart;
import print.io.beans.cart.CartItem;

import unnamed.OrderSession;
import unnamed.SaveCartTask;

/**
 * Base of every screen of the library: the shared cart, the config's country, currency and language, a loading
 * indicator, and the buttons every screen has.
 */
public class ActivitySideMenu extends FragmentActivity {

    /**
     * The one cart of all screens, loaded from storage on first use.
     */
    private static Cart cart;

    protected LayoutInflater layoutInflater;

    private boolean active;

    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = getLayoutInflater();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * @return whether the screen is in the foreground
     */
    public boolean isActive() {
        return active;
    }

    @SuppressWarnings("unchecked")
    public Cart getCart() {
        if (cart == null) {
            List<CartItem> items;
            try {
                ObjectInputStream in = new ObjectInputStream(openFileInput(SaveCartTask.FILE_NAME));
                items = (List<CartItem>) in.readObject();
                in.close();
            } catch (Exception e) {
                // Nothing saved yet.
                items = new ArrayList<>();
            }
            cart = new Cart(items);
        }
        return cart;
    }

    public void saveCart() {
        OrderSession.execute(new SaveCartTask(getApplicationContext(), getCart().getItems(), OrderSession.orderItems));
    }

    /**
     * Shows the number of cart items on the screen's cart badge, if it has one.
     */
    public void updateCartBadge() {
        TextView badge = (TextView) findViewById(R.id.textview_overlay_num_items);
        if (badge != null) {
            badge.setText(String.valueOf(getCart().getItems().size()));
        }
    }

    public Currency getCurrency() {
        return new Currency(PIO.getConfig().getCurrencyCode());
    }

    public Country getCountry() {
        return new Country(PIO.getConfig().getCountryCode());
    }

    public String getLanguageCode() {
        return PIO.getConfig().getLanguageCode();
    }

    public SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void showLoading() {
        setLoadingVisible(true);
    }

    public void hideLoading() {
        setLoadingVisible(false);
    }

    private void setLoadingVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView == null) {
                    loadingView = new ProgressBar(ActivitySideMenu.this);
                    addContentView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Called before a screen builds a new batch of requests; nothing to prepare here.
     */
    public void prepareBatchRequest() {
    }

    /**
     * Lets a screen drop the state it keeps beyond its own life.
     */
    protected void resetState() {
    }

    public void onClickHelp(View view) {
    }

    public void onClickShoppingCart(View view) {
        startActivity(new Intent(this, ActivityShoppingCart.class));
    }
}
