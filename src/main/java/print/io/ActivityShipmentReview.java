/*
 * Shows the review screen for a cart about to be shipped to a saved address. On each resume it
 * requests shipping options for the cart from the server, unless a fetch already succeeded. The
 * reply is split into shipment rows, and each row gets its cart items and a default carrier. The
 * user can change a row's carrier, which may re-estimate coupon savings, or remove a whole
 * shipment, and every such change recomputes the totals. `orderItems` is built in cart order and
 * stays index-aligned with the cart items, and placing an order hands those items on to the
 * payment screen.
 */
package print.io;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Currency;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.imageloader.MyImageView;
import print.io.network.RestClient;

import unnamed.AnalyticsTracker;
import unnamed.BatchTask;
import unnamed.ConfirmDialog;
import unnamed.Dialogs;
import unnamed.FormatUtils;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.OrderSession;
import unnamed.PhotoFileLoader;
import unnamed.PioUtils;
import unnamed.ResponseCallback;
import unnamed.SaveCartTask;
import unnamed.SingleChoiceDialog;
import unnamed.TextUtil;

public class ActivityShipmentReview extends ActivitySideMenu {

	private static final Logger log = new Logger(ActivityShipmentReview.class);

	private Address shipAddress;
	/**
	 * Thumbnail edge for cart item images, set to a quarter of the screen width in onCreate.
	 */
	private int imageSize;
	private LinearLayout shipmentContainer;
	private TextView nameView, addressView, cityZipView, countryView, phoneView, itemsPriceView, shippingPriceView, taxPriceView, couponSavingsView, orderTotalView;

	/**
	 * Server reply, one entry per shipment; a shipment row's `position` indexes into this list.
	 */
	private List<ShipItem> shipItems;
	/**
	 * Built only when more than one shipment or order item needs review; it stays null on the
	 * single-item shortcut.
	 */
	private List<ShipmentGroup> shipmentGroups;
	/**
	 * Parallel to the cart items: index i here describes cart item i, which addShipmentView relies
	 * on.
	 */
	List<OrderItem> orderItems;

	/**
	 * Set once a fetch succeeds, so later resumes skip the request; onNewIntent clears it.
	 */
	private boolean pricesFetched;

	/**
	 * The batch in flight, kept so it can be cancelled on pause or replaced by a new fetch.
	 */
	private BatchTask pricingTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_review);
		imageSize = PioUtils.getScreenWidth(this) / 4;

		// ui binding
		findViewById(R.id.imageview_forward).setVisibility(View.GONE);
		findViewById(R.id.view_dummy_separator).setVisibility(View.GONE);

		View view = findViewById(R.id.layout_included_address);
		view.findViewById(R.id.layout_edit).setVisibility(View.GONE);
		view.findViewById(R.id.layout_delete).setVisibility(View.GONE);
		nameView = (TextView) view.findViewById(R.id.textview_name);
		addressView = (TextView) view.findViewById(R.id.textview_address);
		cityZipView = (TextView) view.findViewById(R.id.textview_city_zip);
		countryView = (TextView) view.findViewById(R.id.textview_country);
		phoneView = (TextView) view.findViewById(R.id.textview_shipping_number);
		itemsPriceView = (TextView) findViewById(R.id.textview_items_price);
		shippingPriceView = (TextView) findViewById(R.id.textview_shipping_and_handling_price);
		taxPriceView = (TextView) findViewById(R.id.textview_tax_price);
		couponSavingsView = (TextView) findViewById(R.id.textview_coupon_savings);
		orderTotalView = (TextView) findViewById(R.id.textview_order_total_price);
		shipmentContainer = (LinearLayout) findViewById(R.id.shipment_review_container);

		// If the index is beyond the saved addresses, shipAddress stays null and the address card
		// is left unfilled.
		int index = getIntent().getIntExtra("CHOSEN_ADDRESS", 0);
		List<Address> addresses = Address.loadAddresses(this);
		if (addresses != null && addresses.size() > index) {
			shipAddress = addresses.get(index);
			bindAddress();
		}
		// Each cart item becomes an order item with the same quantity and SKU, in the same order;
		// carrier ids are filled in later.
		orderItems = new ArrayList<OrderItem>(getCart().getItems().size());
		for (CartItem cartItem : getCart().getItems())
			orderItems.add(new OrderItem(cartItem.getQuantity(), cartItem.getProductVariant().getSku()));

		AnalyticsTracker.getInstance(this).trackScreen("Shipment Review");
	}

	@Override
	protected void onResume() {
		super.onResume();
		fetchShippingPrices();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The batch is dropped when the screen leaves the foreground; since pricesFetched is still
		// false, onResume requests the prices again.
		if (pricingTask != null)
			pricingTask.cancel();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pricesFetched = false;
	}

	private void fetchShippingPrices() {
		if (pricesFetched)
			return;

		PioUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoading();
				// Any earlier batch is cancelled first, so only one request can fill shipItems.
				if (pricingTask != null)
					pricingTask.cancel();
				prepareBatchRequest();
				pricingTask = new BatchTask(ActivityShipmentReview.this) {

					@Override
					public void onSuccess() {
						// The response callback only stores the list, so an empty or missing reply
						// ends up here as a fetch error.
						if (PioUtils.isEmpty(shipItems)) {
							Dialogs.showFetchError(ActivityShipmentReview.this);
							log.error("Something was not fetched by batch API call.");
						}
						else {
							log.debug("Data fetched successfully.");
							pricesFetched = true;
							renderShipments();
						}
					}

					@Override
					public void onFailure() {
						// On a failed batch the screen closes instead of showing incomplete
						// prices.
						ActivityShipmentReview.this.finish();
					}

				};

				RestClient.getShippingPrices(ShippingPricesRequest.create(getCart().getItems(), shipAddress, getCurrency().getCode(), getLanguageCode()), pricingTask, ActivityShipmentReview.this, new ResponseCallback<ShippingPricesResponse>() {

					@Override
					public void onResponse(ShippingPricesResponse result) {
						// This only stores the result; onSuccess runs after it and decides
						// whether to render.
						shipItems = result.getResult();
					}
				});
				pricingTask.execute();

				hideLoading();
			}

		});

	}

	private void bindAddress() {
		nameView.setText(FormatUtils.concat(shipAddress.getFirstName(), shipAddress.getLastName()));
		addressView.setText(shipAddress.getLine1());
		cityZipView.setText(FormatUtils.concat(shipAddress.getCity(), shipAddress.getState(), shipAddress.getPostalCode()));
		countryView.setText(getCountry().getName());
		phoneView.setText(shipAddress.getPhone());
	}

	/**
	 * Builds the shipment rows from shipItems, or stops early with an error or by going straight
	 * to payment.
	 */
	private void renderShipments() {
		shipmentContainer.removeAllViews();

		List<String> skusWithNoServiceAvailable = new ArrayList<String>();
		for (ShipItem shipItem : shipItems) {
			List<ShipOption> shipOptions = shipItem.getShipOptions();
			// Only a non-null but empty option list marks its SKUs as unshippable; a null list is
			// not counted here.
			if (shipOptions != null && shipOptions.isEmpty())
				for (String sku : shipItem.getSkus())
					if (!skusWithNoServiceAvailable.contains(sku))
						skusWithNoServiceAvailable.add(sku);
		}

		if (!skusWithNoServiceAvailable.isEmpty()) {
			StringBuilder itemNames = new StringBuilder();
			// Turns the unshippable SKUs into product names, e.g. two cart items named "Mug" and
			// one "Poster" give "Mug,Poster"; a name already found in the text is not appended
			// again.
			for (CartItem cartItem : getCart().getItems())
				if (skusWithNoServiceAvailable.contains(cartItem.getProductVariant().getSku()))
					if (!itemNames.toString().contains(cartItem.getProductName())) {
						itemNames.append(cartItem.getProductName());
						itemNames.append(",");
					}
			// Drops the trailing comma left by the loop.
			if (itemNames.length() > 0)
				itemNames.deleteCharAt(itemNames.length() - 1);
			String error = getString(R.string.shipping_price_error, itemNames.toString());
			Dialogs.showMessage(this, error, new MessageDialog.Listener() {

				@Override
				public void onClosed(boolean positive) {
					finish();
				}
			});
			return;
		}

		// a single item in a single shipment needs no review: go straight to payment
		if (shipItems.size() == 1 && orderItems.size() == 1) {
			// The default option is used because the user never sees a chooser.
			// computeShippingCost takes its single-item path here, since shipmentGroups has not
			// been built yet.
			orderItems.get(0).setShipCarrierMethodId(ShipOption.findDefaultOption(shipItems.get(0).getShipOptions()).getId());
			onClickPlaceOrder(null);
			finish();
			return;
		}

		// Each shipment gets its label index and the total count, e.g. "Shipment 2 of 3".
		shipmentGroups = new ArrayList<ShipmentGroup>();
		int x = 0, n = shipItems.size();
		for (ShipItem shipItem : shipItems) {
			addShipmentView(shipItem, x++, n);
		}
		updateTotals();
	}

	/**
	 * Inflates one shipment row, shows its default carrier and price, and adds the cart items
	 * whose SKUs the shipment lists. Those items get that carrier id.
	 */
	private void addShipmentView(ShipItem shipItem, int shipmentIndex, int shipCount) {
		View view = layoutInflater.inflate(R.layout.list_item_shipment_review, shipmentContainer, false);
		View removeItemsView = view.findViewById(R.id.button_remove_items);
		Button shippingMethodButton = (Button) view.findViewById(R.id.button_shipping_method);
		LinearLayout elementsContainer = (LinearLayout) view.findViewById(R.id.elements_container);
		TextView nameView = (TextView) view.findViewById(R.id.textview_name);
		TextView priceView = (TextView) view.findViewById(R.id.textview_ship_cost_value);
		Resources res = getResources();

		ShipOption shipOption = ShipOption.findDefaultOption(shipItem.getShipOptions());
		nameView.setText(res.getString(R.string.shipment) + " " + (shipmentIndex + 1) + " " + res.getString(R.string.of) + " " + shipCount);
		shippingMethodButton.setText(shipOption.getName());
		// This index tag is overwritten by the group further down; onClickChangeShippingMethod
		// reads the group.
		shippingMethodButton.setTag(shipmentIndex);
		priceView.setText(shipOption.getPrice().getFormattedPrice());
		ShipmentGroup group = new ShipmentGroup(shipmentIndex, priceView);

		// For each listed SKU, every cart item with that SKU that is not yet in this group joins
		// it. For example, SKUs [A, B] with cart [A, B, A] give cart items 0 and 2 for A, then
		// item 1 for B.
		for (String sku : shipItem.getSkus())
			for (int i = 0; i < getCart().getItems().size(); i++) {
				if (group.cartItems.contains(getCart().getItems().get(i)))
					continue;
				CartItem cartItem = getCart().getItems().get(i);
				if (sku.equals(cartItem.getProductVariant().getSku())) {
					View itemView = layoutInflater.inflate(R.layout.list_item_shipment_review_cart_item, elementsContainer, false);
					MyImageView imageView = (MyImageView) itemView.findViewById(R.id.imageview_shopping_cart);
					TextView itemNameView = (TextView) itemView.findViewById(R.id.textview_item_name);
					PhotoFileLoader.load(this, cartItem.getProductImage(), imageView, 0, imageSize, null);
					itemNameView.setSingleLine();
					itemNameView.setText(cartItem.getProductName());
					itemView.findViewById(R.id.textview_shopping_cart_quantity).setVisibility(View.GONE);
					itemView.setPadding(0, 5, 0, 5);
					itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					elementsContainer.addView(itemView);
					group.cartItems.add(cartItem);
					// Uses index i into orderItems, which works only while orderItems and the cart
					// items stay in the same order.
					group.orderItems.add(orderItems.get(i));
					orderItems.get(i).setShipCarrierMethodId(shipOption.getId());
				}
			}
		shipmentGroups.add(group);
		// The same group object is shared by both buttons, so a carrier change and a removal act
		// on the same items.
		shippingMethodButton.setTag(group);
		if (removeItemsView != null)
			removeItemsView.setTag(group);
		shipmentContainer.addView(view);
	}

	@Override
	public void onClickHelp(View view) {
		Dialogs.showHelp(this, getString(R.string.pop_up_shipment_review_page));
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickRemoveItems(View view) {
		// The group comes from the tag set in addShipmentView; it is removed only if the user
		// confirms.
		final ShipmentGroup shipment = (ShipmentGroup) view.getTag();
		Dialogs.showConfirm(this, getString(R.string.are_you_sure), new ConfirmDialog.Listener() {
			
			@Override
			public void onResult(boolean okay) {
				if (okay)
					removeShipment(shipment);		
			}
		});
	}

	public void onClickChangeShippingMethod(final View view) {
		final ShipmentGroup tag = (ShipmentGroup) view.getTag();
		final SingleChoiceDialog<ShipOption> dialog = new SingleChoiceDialog<ShipOption>();
		dialog.setTitle(getString(R.string.choose_shipping_method));
		// `position` selects this shipment's options from the server reply, so the chooser lists
		// only the carriers that shipment can use.
		dialog.setItems(shipItems.get(tag.position).getShipOptions());
		dialog.setItemViewFactory(new SingleChoiceDialog.ItemViewFactory<ShipOption>() {

			@Override
			public View createView(LayoutInflater inflater, ViewGroup parent, ShipOption item) {
				View view = inflater.inflate(R.layout.item_dialog_single_choice, parent, false);
				TextView text = (TextView) view.findViewById(R.id.item_text);
				text.setText(item.getName());
				return view;
			}
		});
		dialog.setOnChoiceListener(new SingleChoiceDialog.OnChoiceListener<ShipOption>() {

			@Override
			public void onChoice(ShipOption result) {
				((Button) view).setText(result.getName());
				tag.priceView.setText(result.getPrice().getFormattedPrice());
				for (OrderItem orderItem : tag.orderItems) {
					orderItem.setShipCarrierMethodId(result.getId());
				}
				// with a coupon applied, the savings have to be estimated again
				if (TextUtil.isNotEmpty(getCart().getCouponCode())) {
					// Stays null if building the JSON fails; in that case the totals are refreshed
					// without a new estimate.
					Order order = null;
					try {
						// The estimate address carries only the country code, and the pricing
						// carries only the currency code.
						JSONObject addressJsonForEstimate = new JSONObject();
						addressJsonForEstimate.put("CountryCode", getCountry().getCode());
						Address addressForEstimate = new Address(addressJsonForEstimate);

						JSONObject jsonPricing = new JSONObject();
						jsonPricing.put("CurrencyCode", getCurrency().getCode());
						Payment pricing = new Payment(jsonPricing);

						// All order items are sent, so the estimate reflects every shipment's
						// current carrier.
						order = new Order(addressForEstimate, null, orderItems, pricing, false, "", getCart().getCouponCode());
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (order != null) {
						RestClient.getPriceEstimate(order, ActivityShipmentReview.this, new ResponseCallback<PriceEstimateResponse>() {

							@Override
							public void onResponse(PriceEstimateResponse response) {
								// A reply without an applied coupon resets the discount to 0
								// rather than keeping the old value.
								if (response != null && response.isHadCouponApply())
									getCart().setDiscountAmount(response.getCouponSavings().getPrice());
								else
									getCart().setDiscountAmount(0);								
								updateTotals();
								// In the coupon branch the chooser stays open until the estimate
								// reply arrives.
								dialog.dismiss();
							}
						});	
					}
					else {
						updateTotals();
						dialog.dismiss();
					}
				}
				else {
					updateTotals();
					dialog.dismiss();
				}
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getName());
	}
	
	/**
	 * Shows the items subtotal, shipping, tax (always 0), coupon savings and total. orderTotal is
	 * reused below as the savings to show.
	 */
	final void updateTotals() {
		double shippingAndHandlingPrice = computeShippingCost();
		double itemsPrice = getCart().getTotal();
		double taxPrice = 0;
		double couponSavings = getCart().getDiscountAmount();
		double orderTotal = itemsPrice + shippingAndHandlingPrice + taxPrice;
		// For example, items 20 plus shipping 5 gives a total of 25. Savings of 10 show as -10
		// with a total of 15. Savings of 30 show as -25 with a total of 0.
		double orderTotalWithCps = Math.max(0, orderTotal - couponSavings);
		// savings shown are limited to the order total
		if (orderTotalWithCps != 0)
			orderTotal = couponSavings;

		Currency currency = getCurrency();
		itemsPriceView.setText(FormatUtils.formatPrice(currency, itemsPrice));
		shippingPriceView.setText(FormatUtils.formatPrice(currency, shippingAndHandlingPrice));
		taxPriceView.setText(FormatUtils.formatPrice(currency, taxPrice));
		// The savings row is hidden whenever the cart has no discount.
		if (couponSavings != 0) {
			couponSavingsView.setText("-" + FormatUtils.formatPrice(currency, orderTotal));
			findViewById(R.id.layout_coupon_savings).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.layout_coupon_savings).setVisibility(View.GONE);
			
		orderTotalView.setText(FormatUtils.formatPrice(currency, orderTotalWithCps));
	}

	/**
	 * Adds the price of the chosen carrier for each shipment, looked up by the carrier id on the
	 * group's first order item.
	 */
	private double computeShippingCost() {
		double shippingCost = 0;
		// This path covers the single-item shortcut, where shipmentGroups is still null.
		if (shipItems.size() == 1 && orderItems.size() == 1) {
			ShipOption shipOption = ShipOption.findById(shipItems.get(0).getShipOptions(), orderItems.get(0).getShipCarrierMethodId());
			shippingCost = shipOption.getPrice().getPrice();
		}
		else
			for (ShipmentGroup group : shipmentGroups) {
				ShipOption shipOption = ShipOption.findById(shipItems.get(group.position).getShipOptions(), group.orderItems.get(0).getShipCarrierMethodId());
				shippingCost += shipOption.getPrice().getPrice();
			}
		return shippingCost;
	}
	
	/**
	 * Removes the group's items from both the cart and orderItems, so the two lists stay
	 * index-aligned.
	 */
	private void removeShipment(ShipmentGroup group) {
		getCart().getItems().removeAll(group.cartItems);
		orderItems.removeAll(group.orderItems);
		shipmentGroups.remove(group);
		updateCartBadge();
		
		try {
			// The row is found as the parent of the group's price view; an exception here is only
			// printed, and removal goes on.
			shipmentContainer.removeView((View) group.priceView.getParent());		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Once the cart is empty, the app returns to the featured products screen, reusing it if
		// it is already on the back stack, and this screen closes.
		if (getCart().getItems().isEmpty()) {
			Intent intent = new Intent(this, ActivityFeaturedProducts.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		}
		else {
			updateTotals();	
			// The remaining cart and order items are saved in the background.
			OrderSession.execute(new SaveCartTask(getApplicationContext(), getCart().getItems(), orderItems));
		}
	}

	/**
	 * Also called with a null view from the single-item shortcut.
	 */
	public void onClickPlaceOrder(@SuppressWarnings("unused") View view) {
		if (getCart().getItems().size() > 0) {
			double shippingAndHandlingPrice = computeShippingCost();
			ShipInfo shipInfo = new ShipInfo();
			shipInfo.setShipToAddress(shipAddress);
			shipInfo.setShippingPrice(shippingAndHandlingPrice);
			double taxPrice = 0;
			// The total uses the discounted cart total plus shipping, with tax fixed at 0.
			double total = taxPrice + (shippingAndHandlingPrice + getCart().getTotalWithDiscount());
			shipInfo.setTotal(FormatUtils.formatPrice(getCurrency(), total));
			// Order items are passed on through the shared OrderSession field, not through the
			// intent.
			OrderSession.orderItems = orderItems;
			Intent intent = new Intent(this, ActivityPaymentMethod.class);
			intent.putExtra("SHIP_INFO", shipInfo);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else
			Toast.makeText(this, R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
	}

	/**
	 * One shipment row: its cart items and their matching order items, plus the view that shows
	 * its price.
	 */
	class ShipmentGroup {

		/**
		 * Index of this shipment in shipItems, also used for its "Shipment n of m" label.
		 */
		int position;

		TextView priceView;
		List<CartItem> cartItems;
		List<OrderItem> orderItems;

		public ShipmentGroup(int position, TextView priceView) {
			this.position = position;
			this.priceView = priceView;
			this.orderItems = new ArrayList<OrderItem>();
			this.cartItems = new ArrayList<CartItem>();
		}
	}

}
