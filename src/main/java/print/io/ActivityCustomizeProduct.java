/*
 * Drives the product customization screen: it fetches a product, its variants and build options
 * through a batch of REST calls, builds or restores a CustomizeProduct, and shows its spaces one
 * at a time in a CustomizeProductView. The user fills each space's image layers from a strip of
 * downloaded photos, either by dragging or by a random auto-arrange. onResume decides whether to
 * reuse the static SessionState or reload, then loadProductData runs a BatchTask whose onSuccess
 * calls loadFromIntent, which sets up the page spinner, the current space and the photo downloads.
 * Each photo reports once on photosLatch, and when the count reaches zero onPhotosFinished hides
 * loading and may auto-arrange. Finishing the last space waits on previewLatch for the saved
 * preview, then stores a CartItem and closes the screen.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.imageloader.MyImageView;
import print.io.network.RestClient;
import print.io.view.CustomizeProductView;

import unnamed.AnalyticsEvent;
import unnamed.AnalyticsTracker;
import unnamed.BatchTask;
import unnamed.BuildOptionsAdapter;
import unnamed.ConfirmDialog;
import unnamed.DefaultViewStyle;
import unnamed.DialogHandle;
import unnamed.Dialogs;
import unnamed.EditSession;
import unnamed.ErrorDialog;
import unnamed.HelpDialog;
import unnamed.Logger;
import unnamed.PageTitleAdapter;
import unnamed.PhotoDownloader;
import unnamed.PhotoFileLoader;
import unnamed.PioUtils;
import unnamed.PreviewStorage;
import unnamed.ResponseCallback;
import unnamed.TextUtil;

@SuppressLint("ClickableViewAccessibility")
public class ActivityCustomizeProduct extends ActivitySideMenu
{
	final static Logger logger = new Logger(ActivityCustomizeProduct.class);

	// fetched / passed data
	ProductVariant productVariant;
	Product product;
	private CustomizeProduct customizeProduct;
	/**
	 * Filled by the build-info response callback; both onSuccess handlers treat an empty list as a
	 * failed fetch.
	 */
	List<ProductBuildOption> buildOptions;
	List<ProductVariant> productVariants;
	/**
	 * Most recent batch fetch; it is cancelled in onPause and before any new fetch is started.
	 */
	BatchTask fetchTask;

	private RelativeLayout rootLayout;
	private LinearLayout photosContainer, photosLayout;

	private CustomizeProductView productView;
	private TextView currentPageText, saveToCartText, nextEditText, overlayItemsText;
	private Spinner pageSpinner;
	private View tabBar, editToolsView, productOptionsLayout;
	private ImageView cartImage;

	private View tooltipLayout;

	private PhotoDownloader photoLoader;
	/**
	 * Every photo handed to the screen, sorted by its photo index; photoSlots, in contrast, holds
	 * only slots whose image file loaded, in the order they finished.
	 */
	private List<GenericPhoto> photos;
	/**
	 * Holds every slot created for the current batch, keyed by photo id, including slots whose
	 * download later fails; the download callbacks look slots up here.
	 */
	private HashMap<Integer, PhotoSlot> slotsById;
	private List<PhotoSlot> photoSlots;

	/**
	 * Starts at -2, the same value SessionState.reset stores and onActivityResult uses as its
	 * default.
	 */
	private int selectedColor = -2;
	/**
	 * photosDispatched is true from beginPhotoLayout until onPhotosFinished; while it is set,
	 * onResume skips the reload decision and the loading indicator stays up.
	 */
	private boolean editMode, reloadRequired, blockAutoArrange, orderInProgress,
			photosDispatched, tooltipDismissed, photoDownloadFailed;

	private Runnable refreshRunnable;
	@SuppressWarnings("FieldCanBeLocal")
	private View.OnTouchListener blockedTouchListener;

	private float density;
	private int topOffset, bottomOffset, screenWidth, spaceCount, currentSpaceIndex;

	private Space currentSpace;
	private CartItem cartItem;
	private File picturesDir;
	/**
	 * previewLatch is released once the preview bitmap save ends; photosLatch holds one count per
	 * photo in the current download batch.
	 */
	private CountDownLatch previewLatch, photosLatch;
	/**
	 * Volatile so that writes made by listener callbacks are visible to the UI thread that reads
	 * it in maybeStartLoading and maybeStopLoading.
	 */
	private volatile boolean previewReady;
	/**
	 * Both handlers are created in onCreate, so their messages are handled on the UI thread even
	 * when they are sent from download callbacks.
	 */
	private Handler mainHandler, progressHandler;
	private Handler mainThreadHandler;

	/**
	 * Becomes true only once loadFromIntent has run; until then onPause has nothing valid to
	 * snapshot.
	 */
	private boolean hasSavedState;
	/**
	 * Static, so it outlives this activity instance and carries the design to the next visit in
	 * the same process.
	 */
	private static SessionState sessionState = new SessionState();

	/**
	 * Index of the cart entry being edited, read from the intent; -1 means the design is added as
	 * a new cart entry.
	 */
	private int cartItemPosition;

	@SuppressWarnings("ConstantConditions")
	@SuppressLint({"HandlerLeak", "UseSparseArrays"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_customize_product);
		// The screen metrics and offsets read here are used later to size the photo loads and to
		// position the drag preview.
		screenWidth = PioUtils.getScreenWidth(this);
		density = getResources().getDisplayMetrics().density;
		topOffset = PioUtils.getTopOffset(this);
		bottomOffset = PioUtils.getBottomOffset(this);
		picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		currentPageText = (TextView) findViewById(R.id.textview_current_page);
		pageSpinner = (Spinner) findViewById(R.id.spinner_product_page_titles);
		tabBar = findViewById(R.id.tab_bar);
		editToolsView = findViewById(R.id.edit_tools);
		productOptionsLayout = findViewById(R.id.layout_product_options);
		saveToCartText = (TextView) findViewById(R.id.textview_save_to_cart);
		nextEditText = (TextView) findViewById(R.id.textview_next_edit);
		cartImage = (ImageView) findViewById(R.id.imageview_cart);
		overlayItemsText = (TextView) findViewById(R.id.textview_overlay_num_items);
		tooltipLayout = findViewById(R.id.layout_tooltip);
		// When product options are hidden, the tab bar is shrunk to a height of one rather than
		// removed; setLayoutParams is called again with the same object so the view requests a new
		// layout.
		if (!PIO.getConfig().isShowOptionsInCustomize())
		{
			((RelativeLayout.LayoutParams) tabBar.getLayoutParams()).height = 1;
			tabBar.setLayoutParams(tabBar.getLayoutParams());
		}

		ImageView addIcon = (ImageView) findViewById(R.id.imageview_add);
		// Hide the add icon when photo sources are disabled and not enabled in customize product
		if (PIO.getConfig().isPhotosourcesDisabled()
				&& !PIO.getConfig().isPhotoSourcesEnabledInCustomizeProduct())
		{
			addIcon.setVisibility(View.GONE);
		}

		productView = (CustomizeProductView) findViewById(R.id.customize_product_view);
		// Attaches the product view to the root layout before its listener is set.
		productView.attach(ActivityCustomizeProduct.this, rootLayout);
		productView.setCustomizeProductViewListener(new CustomizeProductView.Listener()
		{
			// Kept so that repeated load failures show a single error dialog; it is cleared when
			// that dialog is dismissed.
			private DialogHandle dialog;

			@Override public CustomizeProductView.Style createStyle()
			{
				return new DefaultViewStyle();
			}

			// Clears the flag that refreshCurrentSpace set, then hides the loading indicator
			// unless photos are still being dispatched.
			@Override public void onSpaceReady()
			{
				previewReady = false;
				maybeStopLoading();
			}

			@Override public void onLayersChanged()
			{
				updatePhotoOverlays();
			}

			@Override public void onLoadFailed()
			{
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						// Warn that the product details could not be downloaded
						if (dialog == null)
						{
							// Dismissing the error clears the shared session, so the next visit
							// reloads from scratch, and then closes the screen.
							dialog = Dialogs.showError(
									ActivityCustomizeProduct.this,
									getString(R.string.problem_downloading_product_details),
									new ErrorDialog.Listener()
									{
										@Override public void onDismissed(boolean accepted)
										{
											dialog = null;
											sessionState.clearSession();
											finish();
										}
									}
							);
						}
					}
				});
			}
		});

		photosContainer = (LinearLayout) findViewById(R.id.layout_photos_container);
		photosLayout = (LinearLayout) findViewById(R.id.linearlayout_photos);
		photos = new ArrayList<>();
		photoSlots = new ArrayList<>();

		mainThreadHandler = new Handler();
		// createPhotoSlot posts each inflated slot view here, so photosLayout is changed only on
		// the UI thread.
		mainHandler = new Handler()
		{
			public void handleMessage(Message message)
			{
				if (message.obj instanceof View)
				{
					photosLayout.addView((View) message.obj);
				}
			}
		};
		// Download progress arrives through onProgress; the bar is updated here, on the UI thread,
		// with arg1 as the progress value.
		progressHandler = new Handler()
		{
			public void handleMessage(Message message)
			{
				if (message.obj instanceof ProgressBar)
				{
					((ProgressBar) message.obj).setProgress(message.arg1);
				}
			}
		};

		// Set on every slot in layoutPhotos until the slot's image loads; it shows a toast and
		// returns false so the touch is not consumed.
		blockedTouchListener = new View.OnTouchListener()
		{
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				Toast.makeText(
						getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT
				).show();
				return false;
			}
		};
		// Posted by postRefresh so that the check-mark overlays are recomputed after the current
		// space has been set up.
		refreshRunnable = new Runnable()
		{
			@Override public void run()
			{
				updatePhotoOverlays();
			}
		};

		currentSpaceIndex = 0;

		slotsById = new HashMap<>();
		// Downloads are written under picturesDir, and handlePhotoAdded reads them back from there
		// as "<photo id>.jpg".
		photoLoader = new PhotoDownloader(this, picturesDir);
		photoLoader.setListener(new PhotoDownloader.Listener()
		{
			@Override public void onDownloaded(final GenericPhoto photo, final boolean success)
			{
				// The result is handled on the UI thread because handlePhotoAdded changes views
				// and shared slot lists.
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						handlePhotoAdded(photo, success);
					}
				});
			}

			@Override public void onStarted()
			{
			}

			@Override public void onProgress(GenericPhoto photo, int progress)
			{
				// Wraps the progress value in a Message so the bar is updated through
				// progressHandler.
				PhotoSlot slot = slotsById.get(photo.getId());
				if (slot.progressBar != null)
				{
					Message message = new Message();
					message.obj = slot.progressBar;
					message.arg1 = progress;
					progressHandler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * Groups the views and the photo of a single entry in the photo strip; overlayView and
	 * checkIcon mark photos that are already placed in the current space.
	 */
	public class PhotoSlot
	{
		public MyImageView image;
		public ProgressBar progressBar;
		public View rootView, overlayView;
		public ImageView checkIcon;
		public GenericPhoto photo;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// Releases the downloader; the null check covers an onCreate that did not get as far as
		// creating it.
		if (photoLoader != null)
		{
			photoLoader.release();
		}
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that onResume and loadFromIntent read the extras of the
		// newest launch.
		setIntent(intent);
	}

	@Override protected void onPause()
	{
		super.onPause();
		photoLoader.pause();
		// Downloads are paused and any pending batch fetch is cancelled while the screen is not
		// visible.
		if (fetchTask != null)
		{
			fetchTask.cancel();
		}

		// Once loadFromIntent has run, the current color, design and variant are saved for the
		// next resume; before that the session is marked dirty so the next resume reloads.
		if (hasSavedState)
		{
			sessionState.color = selectedColor;
			sessionState.customizeProduct = customizeProduct;
			sessionState.productVariant = productVariant;
		} else
		{
			sessionState.dirty = true;
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		photoLoader.resume();

		// Skipped while a photo batch is in flight, so reloadRequired keeps the value it had when
		// that batch started.
		if (!photosDispatched)
		{
			String incomingSku;
			if (EditSession.cartItem != null)
			{
				incomingSku = EditSession.cartItem.getProductVariant().getSku();
			} else
			{
				incomingSku = getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
			}
			// A reload is needed when the session was cleared or never filled, or when it belongs
			// to a different SKU; when dirty is set, the SKU comparison is not evaluated.
			reloadRequired = sessionState.dirty
					|| !sessionState.productVariant.getSku().equals(incomingSku);
			if (reloadRequired)
			{
				sessionState.reset();
			}
		}

		cartItem = EditSession.cartItem;

		Bundle photosBundle = getIntent().getBundleExtra("PHOTOS");
		// Editing a cart item without a photos extra: the names and JSON lists are parallel by
		// index, so entry i is name i with photo JSON i; an entry whose JSON fails to parse is
		// skipped.
		if (photosBundle == null && cartItem != null)
		{
			// Rebuild the photos bundle from the cart item's selected photo names and JSON
			photosBundle = new Bundle();
			for (int i = 0; i < cartItem.getSelectedPhotosNames().size(); i++)
			{
				try
				{
					photosBundle.putParcelable(
							cartItem.getSelectedPhotosNames().get(i),
							new GenericPhoto(new JSONObject(cartItem.getSelectedPhotosJson().get(i)))
					);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Storing the rebuilt bundle on the intent lets onClickOrder read the same photos back
			// when it saves the item.
			getIntent().putExtra("PHOTOS", photosBundle);
		}

		// Cleared first because onResume runs on every return to the screen and would otherwise
		// add the photos twice.
		photos.clear();
		if (photosBundle != null)
		{
			for (String key : photosBundle.keySet())
			{
				photos.add((GenericPhoto) photosBundle.getParcelable(key));
			}
		}
		// Sorts in ascending photo index, for example indices 3, 1, 2 become 1, 2, 3; bundle key
		// order has no bearing on the result.
		Collections.sort(photos, new Comparator<GenericPhoto>()
		{
			@Override
			public int compare(GenericPhoto lhs, GenericPhoto rhs)
			{
				return lhs.getIndexOfPhoto() - rhs.getIndexOfPhoto();
			}
		});

		// Check if tooltip should be displayed or not
		if (tooltipDismissed)
		{
			tooltipLayout.setVisibility(View.GONE);
		}

		// Runs on every resume, so the product data is fetched again each time the screen comes
		// back.
		loadProductData();
	}

	final void loadFromIntent()
	{
		Intent intent = getIntent();

		// These extras decide how ordering writes to the cart, what the back button does and
		// whether onPhotosFinished may auto-arrange.
		cartItemPosition = intent.getIntExtra("CART_ITEM_POSITION", -1);
		editMode = intent.getBooleanExtra("EDIT", false);
		blockAutoArrange = intent.getBooleanExtra("BLOCK_AUTO_ARRANGE", false);

		// With a cart item, the product, variant, design and color come from it; otherwise the
		// design is built from the fetched build options and the option names and coaster type
		// extras, with 1 as the default coaster type.
		if (cartItem != null)
		{
			product = cartItem.getProduct();
			productVariant = cartItem.getProductVariant();
			customizeProduct = cartItem.getCustomizeProduct();
			selectedColor = cartItem.getSelectedColor();
			productView.setProductPreviewBitmapUrl(cartItem.getProductImage());
		} else
		{
			// Reads product, which the batch fetch has already filled.
			selectedColor = PioUtils.getDefaultColor(product.getId(), productVariant);
			customizeProduct = PioUtils.createCustomizeProduct(
					product.getId(),
					productVariant,
					buildOptions,
					intent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"),
					intent.getIntExtra("PRODUCT_COASTERS_TYPE", 1)
			);
		}

		// Set before the session restore, so any onPause from now on saves the current state.
		hasSavedState = true;

		// When no reload is needed, the values saved in the session override those just loaded
		// from the cart item or the fetched data.
		if (!reloadRequired)
		{
			selectedColor = sessionState.color;
			customizeProduct = sessionState.customizeProduct;
			productVariant = sessionState.productVariant;
		}

		// Counted after the restore, because the restored design may not be the one built above.
		spaceCount = customizeProduct.getSpaces().size();

		// The spinner is set up first because refreshCurrentSpace checks for its adapter to decide
		// whether to show the page label.
		setupPageSpinner();

		refreshCurrentSpace();

		// Starts photo downloads only when no batch is already in flight.
		beginPhotoLayout();

		AnalyticsTracker.getInstance(this).trackScreen(
				"Customize Product:" + product.getName()
		);
	}

	private void setupPageSpinner()
	{
		PageTitleAdapter pageSpinnerAdapter = null;

		// Calendars use a fixed list of fourteen titles, so spinner position i selects space i.
		if (product.getId() == Constants.ProductIds.CALENDAR)
		{
			String[] calendarTitles = new String[]
					{
							"Calendar Cover",
							"January 2015",
							"February 2015",
							"March 2015",
							"April 2015",
							"May 2015",
							"June 2015",
							"July 2015",
							"August 2015",
							"September 2015",
							"October 2015",
							"November 2015",
							"December 2015",
							"January 2016"
					};
			pageSpinnerAdapter = new PageTitleAdapter(Arrays.asList(calendarTitles), this);
		} else if (product.getId() == Constants.ProductIds.CUBE)
		{
			// Cubes get six titles from the side_number string, numbered 1 to 6.
			List<String> pageTitles = new ArrayList<>(6);
			for (int i = 1; i <= 6; i++)
			{
				pageTitles.add(getString(R.string.side_number, i));
			}
			pageSpinnerAdapter = new PageTitleAdapter(pageTitles, this);
		}

		// For any other product no adapter is set, and refreshCurrentSpace shows a page label
		// instead.
		if (pageSpinnerAdapter != null)
		{
			pageSpinner.setAdapter(pageSpinnerAdapter);
			pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				// setSelection in refreshCurrentSpace also triggers this callback, but selectSpace
				// ignores the index that is already current.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					// changes on each item's touch
					selectSpace(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			PioUtils.setVisible(true, pageSpinner);
		}
	}

	private void clearPhotoSlots()
	{
		// Resets both slot collections together with the views, so stale slots from an earlier
		// batch cannot receive callbacks.
		photoSlots.clear();
		slotsById.clear();
		photosLayout.removeAllViews();
	}

	private void beginPhotoLayout()
	{
		// maybeStartLoading must run before photosDispatched is set, because it shows loading only
		// while that flag is still false.
		if (!photosDispatched)
		{
			maybeStartLoading();
			photosDispatched = true;
			layoutPhotos();
		}
	}

	private void layoutPhotos()
	{
		// Clears the earlier slots and the failure flag so that each batch is judged on its own
		// results.
		clearPhotoSlots();
		photoDownloadFailed = false;

		for (GenericPhoto photo : photos)
		{
			PhotoSlot slot = createPhotoSlot(photo);
			slotsById.put(photo.getId(), slot);
			// Until the image loads, a touch only explains that it is not ready;
			// attachDragListener replaces this listener after a successful load.
			slot.image.setOnTouchListener(blockedTouchListener);
		}

		// One count per photo, released exactly once per photo in onPhotoSlotReady, whether it
		// succeeded or failed. With no photos the count starts at zero, onPhotoSlotReady is never
		// reached, so the batch is finished here.
		photosLatch = new CountDownLatch(photos.size());
		// The download starts only after the latch exists, because completion callbacks count it
		// down.
		photoLoader.download(photos);
		updatePhotoOverlays();
		if (photos.isEmpty())
		{
			onPhotosFinished();
		}
	}

	private void onPhotosFinished()
	{
		// One message covers all failures in the batch, because photoDownloadFailed accumulates
		// across every photo.
		if (photoDownloadFailed)
		{
			Dialogs.showMessage(this, getString(R.string.problem_downloading_some_photos));
		}

		scheduleTooltipHide();

		// Cleared before maybeStopLoading, which hides loading only when no batch is in flight.
		photosDispatched = false;
		maybeStopLoading();


		// Auto-arrange needs at least one loaded photo and is skipped when BLOCK_AUTO_ARRANGE is
		// set, as onActivityResult does after a color change.
		if (photoSlots.size() != 0 && !blockAutoArrange)
		{
			runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					// A single empty image layer is always filled; otherwise the config's
					// auto-arrange setting decides, and with neither, the auto-arrange prompt is
					// shown only for a fresh design that is not being edited.
					if (currentSpace.getImageLayersCount() == 1 && currentSpace.isEmpty())
					{
						autoArrangeLayers();
					} else if (PIO.getConfig().isAutoArrange())
					{
						autoArrangeLayers();
					} else if (!editMode && reloadRequired)
					{
						findViewById(R.id.layout_auto_arrange).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	private void maybeStartLoading()
	{
		// Shows loading only if the space preview is not already marked ready and no photo batch
		// is running; maybeStopLoading applies the same test before hiding.
		if (!previewReady && !photosDispatched)
		{
			showLoading();
		}
	}

	private void maybeStopLoading()
	{
		if (!previewReady && !photosDispatched)
		{
			hideLoading();
		}
	}

	private void scheduleTooltipHide()
	{
		// The configured time is in seconds and -1 disables hiding; for example, 5 posts the hide
		// after 5000 ms, and the dismissed flag keeps the tooltip hidden on later resumes.
		if (PIO.getConfig().getDoubleTapBalloonVisibilityTime() != -1
				&& tooltipLayout != null)
		{
			tooltipLayout.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tooltipDismissed = true;
					PioUtils.hideAnimated(ActivityCustomizeProduct.this, tooltipLayout);
				}
			}, 1000 * PIO.getConfig().getDoubleTapBalloonVisibilityTime());
		}
	}

	private void autoArrangeLayers()
	{
		// Image layers take slots in the shuffled order one after another; shuffledSlotIndices
		// returns exactly one index per image layer, so the counter never runs past the list.
		List<Integer> shuffledIndices = shuffledSlotIndices();
		int slotListIndex = 0;

		for (Layer layer : currentSpace.getLayers())
		{
			if (layer.getType() == Layer.LayerType.IMAGE)
			{
				int index = shuffledIndices.get(slotListIndex ++);
				PhotoSlot slot = photoSlots.get(index);
				productView.setLayerImage(slot.image.getDrawable(), slot.photo, layer);
			}
		}
		// Ends the highlight that the drag handler starts with fadeIn.
		productView.fadeOut();

		showHelpVideoIfNeeded();
	}

	private List<Integer> shuffledSlotIndices()
	{
		// The list is sized for the larger of the two counts, since it is first filled with every
		// photo index and later trimmed or padded to the layer count.
		int photoCount = photoSlots.size(), requiredCount = currentSpace.getImageLayersCount();
		List<Integer> list = new ArrayList<>(Math.max(requiredCount, photoCount));

		if (photoCount > 0)
		{
			for (int i = 0; i < photoCount; i ++)
			{
				list.add(i);
			}

			// After shuffling, surplus indices are dropped from the end; for example, with five
			// photos and three layers, [3,0,4,1,2] becomes [3,0,4].
			for (Collections.shuffle(list); list.size() > requiredCount; )
			{
				list.remove(list.size() - 1);
			}

			// With fewer photos than layers, the list is padded with random copies of indices
			// already present; for example, two photos and four layers turn [1,0] into something
			// like [1,0,0,1].
			for (; list.size() < requiredCount; )
			{
				list.add(list.get((int) (list.size() * Math.random())));
			}
		}

		return list;
	}

	private void showHelpVideoIfNeeded()
	{
		// Any arrange choice hides the auto-arrange prompt, and the help video plays only while
		// the stored flag asks for it.
		findViewById(R.id.layout_auto_arrange).setVisibility(View.GONE);

		if (getSharedPrefs().getBoolean("PLAY_HELP_VIDEO", false))
		{
			showHelpVideo();
		}
	}

	private void refreshCurrentSpace()
	{
		// Fetch the current space
		currentSpace = customizeProduct.getSpaces().get(currentSpaceIndex);

		// maybeStartLoading runs before previewReady is set, while the flag still lets it show
		// loading; onSpaceReady clears the flag afterwards.
		if (currentSpace != null)
		{
			maybeStartLoading();

			if (!previewReady)
			{
				previewReady = true;
			}

			// The view is rebuilt for this space with the selected color before its sub-images are
			// filled in.
			productView.initialize(currentSpace, selectedColor);
			productView.populateAllSubimages();
			// Overlays are refreshed through the handler instead of directly, so the update runs
			// after the current call stack ends.
			postRefresh();
			if (productView.getSpace().isEmpty())
			{
				productView.fadeIn();
			}
		}

		// The spinner replaces the label, a single space gets no label, two spaces are labeled
		// front and back, and more spaces show a page number.
		if (pageSpinner.getAdapter() != null)
		{
			PioUtils.setVisible(false, currentPageText);
		} else if (spaceCount < 2)
		{
			PioUtils.setVisible(false, currentPageText);
		} else if (spaceCount == 2)
		{
			currentPageText.setText(currentSpaceIndex == 0 ? R.string.front_side : R.string.back_side);
			PioUtils.setVisible(true, currentPageText);
		} else
		{
			// The index is zero-based, so index 2 shows page 3.
			currentPageText.setText(getString(R.string.page_number, 1 + currentSpaceIndex));
			PioUtils.setVisible(true, currentPageText);
		}

		if (pageSpinner.getAdapter() != null)
		{
			pageSpinner.setSelection(currentSpaceIndex);
		}

		// Photo strip and help button visibility follow the config each time a space is shown.
		PioUtils.setVisible(
				PIO.getConfig().isShowPhotosInCustomize(),
				photosContainer
		);

		PioUtils.setVisible(
				!PIO.getConfig().isHelpButtonHiddenInCustomizeProduct(),
				findViewById(R.id.imageview_help_circle)
		);

		// Set tab bar to be visible
		tabBar.setVisibility(View.VISIBLE);

		// Show the next control on all but the last space
		if (currentSpaceIndex < spaceCount - 1)
		{
			// The last space shows the save controls, and every earlier space shows the Next
			// control.
			showNextControls();
		} else
		{
			showSaveControls();
		}

		TextView customizeInfoText = (TextView) findViewById(R.id.textview_info_text);
		// Only phone and tablet cases and beach bags get an info text; for other products the view
		// is left as it is.
		if (product.getId() == Constants.ProductIds.PHONE_CASE
				|| product.getId() == Constants.ProductIds.TABLET_CASE)
		{
			customizeInfoText.setText(R.string.phone_tablet_customize_info_text);
			customizeInfoText.setVisibility(View.VISIBLE);
		} else if (product.getId() == Constants.ProductIds.BEACH_BAG)
		{
			customizeInfoText.setText(R.string.beach_bag_customize_info_text);
			customizeInfoText.setVisibility(View.VISIBLE);
		}

		// The background button is hidden for products that do not support background change, and
		// also for a two-space pillow.
		if (PioUtils.supportsBackgroundChange(product.getId()))
		{
			if (product.getId() == Constants.ProductIds.PILLOW && spaceCount == 2)
			{
				PioUtils.setVisible(false, findViewById(R.id.edit_tools_change_background));
			}
		} else
		{
			PioUtils.setVisible(false, findViewById(R.id.edit_tools_change_background));
		}
	}

	private void postRefresh()
	{
		// Reuses one Runnable, so repeated refreshes post the same work.
		mainThreadHandler.post(refreshRunnable);
	}

	private void updatePhotoOverlays()
	{
		// A slot is checked when any image layer holds its photo: a match sets it visible and
		// breaks, so later layers cannot reset it, while empty or non-matching layers set it
		// invisible.
		Space space = productView.getSpace();

		if (photoSlots != null && space != null)
		{
			for (PhotoSlot slot : photoSlots)
			{
				if (slot != null && slot.photo != null)
				{
					for (Layer layer : space.getLayers())
					{
						if (layer.getType() == Layer.LayerType.IMAGE
								&& slot.overlayView != null
								&& slot.checkIcon != null)
						{
							if (layer.getContainer() == null)
							{
								slot.overlayView.setVisibility(View.INVISIBLE);
								slot.checkIcon.setVisibility(View.INVISIBLE);
								continue;
							}

							if (slot.photo.getId() == layer.getContainer().photoData.getId())
							{
								slot.overlayView.setVisibility(View.VISIBLE);
								slot.checkIcon.setVisibility(View.VISIBLE);
								break;
							} else
							{
								slot.overlayView.setVisibility(View.INVISIBLE);
								slot.checkIcon.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		}
	}

	private void showSaveControls()
	{
		// Also refreshes the cart count badge next to the cart icon.
		saveToCartText.setVisibility(View.VISIBLE);
		cartImage.setVisibility(View.VISIBLE);
		overlayItemsText.setVisibility(View.VISIBLE);
		updateCartBadge();
		nextEditText.setVisibility(View.GONE);
	}

	private void showNextControls()
	{
		// INVISIBLE rather than GONE, so the save controls keep their space in the layout.
		saveToCartText.setVisibility(View.INVISIBLE);
		cartImage.setVisibility(View.INVISIBLE);
		overlayItemsText.setVisibility(View.INVISIBLE);

		nextEditText.setText(R.string.next);
		nextEditText.setVisibility(View.VISIBLE);
	}

	private void previousSpace()
	{
		// Only reached from onBackPressed when the index is above zero, so it never goes below the
		// first space.
		currentSpaceIndex --;
		refreshCurrentSpace();
	}

	private void goToNextSpace()
	{
		// For pillows, the user is asked whether the back side should copy the front before moving
		// on.
		if (product.getId() == Constants.ProductIds.PILLOW)
		{
			// Show pop up for copy
			Dialogs.showConfirm(
					this,
					getString(R.string.same_look_for_back_side_pillow),
					new ConfirmDialog.Listener()
					{
						// The next space is replaced by a clone of the current one, then each
						// image layer receives a fresh copy of the matching container, so the two
						// sides do not share container objects.
						@Override public void onResult(boolean accepted)
						{
							if (accepted)
							{
								// Copy current space to next space
								// Set the next space to be a clone of current space
								customizeProduct.getSpaces().set(
										1 + currentSpaceIndex,
										(Space) customizeProduct.getSpaces().get(currentSpaceIndex)
												.clone()
								);

								// Take each image layer container copy and set it to the respective layer
								List<Layer> currentSpaceImageLayers =
										customizeProduct
												.getSpaces()
												.get(currentSpaceIndex)
												.getLayers(Layer.LayerType.IMAGE);
								List<Layer> nextSpaceImageLayers =
										customizeProduct
												.getSpaces()
												.get(1 + currentSpaceIndex)
												.getLayers(Layer.LayerType.IMAGE);
								// Pairs layers by position; the next space is a clone made just
								// above, so it has the same number of image layers.
								for (int index = 0; index < currentSpaceImageLayers.size(); index ++)
								{
									LayerImageContainer copiedContainer = new LayerImageContainer();
									copiedContainer.copyFrom(
											currentSpaceImageLayers.get(index).getContainer()
									);
									nextSpaceImageLayers.get(index).setContainer(copiedContainer);
								}
							}
							// Advance space index and change current space in product view
							currentSpaceIndex ++;
							// The move happens whether or not the copy was accepted; an empty new
							// space may then be auto-arranged.
							refreshCurrentSpace();
							if (productView.getSpace().isEmpty())
							{
								autoArrangeIfNeeded();
							}
						}
					}
			);
		} else
		{
			currentSpaceIndex ++;
			refreshCurrentSpace();
			if (productView.getSpace().isEmpty())
			{
				autoArrangeIfNeeded();
			}
		}
	}

	private void loadProductData()
	{
		// A cart item already carries the product and variant, so only variants and build info are
		// fetched; otherwise the product is looked up by the id in the intent.
		if (cartItem != null)
		{
			fetchProductDetails();
		} else
		{
			fetchProductById();
		}
	}

	private void fetchProductDetails()
	{
		// The request setup runs off the UI thread, and the BatchTask reports through onSuccess or
		// onFailure.
		PioUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				showLoading();

				if (fetchTask != null)
				{
					fetchTask.cancel();
				}
				prepareBatchRequest();
				// The response callbacks fill productVariants and buildOptions before onSuccess
				// checks them.
				fetchTask = new BatchTask(ActivityCustomizeProduct.this)
				{
					@Override
					public void onSuccess()
					{
						// An empty variant or build-option list shows a fetch error and leaves the
						// screen as it is, with no design set up.
						if (PioUtils.isEmpty(productVariants) || PioUtils.isEmpty(buildOptions))
						{
							Dialogs.showFetchError(ActivityCustomizeProduct.this);

							logger.error("Something was not fetched by batch API call.");
						} else
						{
							logger.info("Data fetched successfully.");
							loadFromIntent();
						}
					}

					@Override
					public void onFailure()
					{
						// A failed batch closes the screen.
						finish();
					}
				};

				// Both requests join the same batch; build info is asked for the SKU already
				// stored on the cart item.
				RestClient.getProductVariants(
						cartItem.getProductId(),
						fetchTask,
						ActivityCustomizeProduct.this,
						new ResponseCallback<ProductVariantsResponse>()
						{
							@Override
							public void onResponse(ProductVariantsResponse productVariantsResponse)
							{
								productVariants = productVariantsResponse.getProductVariants();
							}
						}
				);

				RestClient.getProductBuildInfo(
						cartItem.getProductVariant().getSku(),
						fetchTask,
						ActivityCustomizeProduct.this,
						new ResponseCallback<ProductBuildInfoResponse>()
						{
							@Override
							public void onResponse(ProductBuildInfoResponse productBuildInfoResponse)
							{
								buildOptions = productBuildInfoResponse.getOptions();
							}
						}
				);

				fetchTask.execute();
				hideLoading();
			}
		});
	}

	private void fetchProductById()
	{
		PioUtils.runInBackground(new Runnable()
		{
			// Kept as fields of the Runnable so the response callbacks below can read them.
			int productId;
			String variantSku;

			@Override
			public void run()
			{
				showLoading();

				if (fetchTask != null)
				{
					fetchTask.cancel();
				}
				prepareBatchRequest();

				boolean productOptionsSkipped =
						getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
				productId = getIntent().getIntExtra("PRODUCT_ID", -1);
				// PRODUCT_ID is required; -1 is the default for a missing extra, and the screen
				// closes at once.
				if (productId == -1)
				{
					logger.error("Product ID must be defined for this activity.");
					finish();
					return;
				}
				variantSku = getIntent().getStringExtra("PRODUCT_VARIANT_SKU");

				// A missing SKU is allowed only when product options were skipped; the first
				// variant is then used.
				if (!productOptionsSkipped && TextUtil.isEmpty(variantSku))
				{
					logger.error("Product variant SKU must be defined.");
					finish();
					return;
				}

				fetchTask = new BatchTask(ActivityCustomizeProduct.this)
				{
					@Override
					public void onSuccess()
					{
						// Product and variant are checked too, since here they come from the
						// responses and not from a cart item.
						if (product == null
								|| productVariant == null
								|| PioUtils.isEmpty(productVariants)
								|| PioUtils.isEmpty(buildOptions))
						{
							Dialogs.showFetchError(ActivityCustomizeProduct.this);

							logger.error("Something was not fetched by batch API call.");
						} else
						{
							logger.info("Data fetched successfully.");
							loadFromIntent();
						}
					}

					@Override
					public void onFailure()
					{
						finish();
					}
				};

				RestClient.getProducts(
						fetchTask,
						ActivityCustomizeProduct.this,
						new ResponseCallback<ProductsResponse>()
						{
							@Override
							public void onResponse(ProductsResponse productsResponse)
							{
								// Picks the product with the intent's id out of the full product
								// list.
								product = Product.findById(productsResponse.getProducts(), productId);
							}
						}
				);

				RestClient.getProductVariants(
						productId,
						fetchTask,
						ActivityCustomizeProduct.this,
						new ResponseCallback<ProductVariantsResponse>()
						{
							@Override
							public void onResponse(ProductVariantsResponse productVariantsResponse)
							{
								// An empty variant list leaves every field unchanged and adds no
								// build info request.
								if (!productVariantsResponse.getProductVariants().isEmpty())
								{
									productVariants = productVariantsResponse.getProductVariants();
									// A named SKU is looked up in the list; otherwise the first
									// variant returned is used.
									if (TextUtil.isNotEmpty(variantSku))
									{
										productVariant = ProductVariant.findBySku(
												productVariantsResponse.getProductVariants(),
												variantSku
										);
									} else
									{
										productVariant = productVariantsResponse
												.getProductVariants()
												.get(0);
									}
									// Build info is requested in the same batch only once the
									// variant is known, so buildOptions stays empty, and
									// onSuccess reports a fetch error, when no variant matches.
									if (productVariant != null)
									{
										RestClient.getProductBuildInfo(
												productVariant.getSku(),
												fetchTask,
												ActivityCustomizeProduct.this,
												new ResponseCallback<ProductBuildInfoResponse>()
												{
													@Override
													public void onResponse(ProductBuildInfoResponse productBuildInfoResponse)
													{
														buildOptions = productBuildInfoResponse.getOptions();
													}
												});
									}
								}
							}
						}
				);

				fetchTask.execute();
				hideLoading();
			}
		});
	}

	private void autoArrangeIfNeeded()
	{
		// Runs when a space is newly shown and is still empty; unlike onPhotosFinished, it shows
		// the prompt without checking edit mode or reloadRequired.
		if (photoSlots.size() != 0)
		{
			if (currentSpace.getImageLayersCount() == 1)
			{
				autoArrangeLayers();
			} else if (PIO.getConfig().isAutoArrange())
			{
				autoArrangeLayers();
			} else
			{
				findViewById(R.id.layout_auto_arrange).setVisibility(View.VISIBLE);
			}
		}
	}

	private void cachePreview()
	{
		// The drawing cache is built on the UI thread, and only reading and saving the bitmap
		// happen in the background.
		productView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		productView.buildDrawingCache();
		// A fresh latch is made for each preview, and onClickOrder waits on it before building the
		// cart item.
		previewLatch = new CountDownLatch(1);
		PioUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Bitmap productPreviewBitmap = productView.getDrawingCache();
					String productPreviewBitmapUrl =
							PreviewStorage.savePreview(
									ActivityCustomizeProduct.this,
									productPreviewBitmap,
									product.getId()
							);
					productView.setProductPreviewBitmapUrl(
							productPreviewBitmapUrl
					);
				} catch (IOException e)
				{
					e.printStackTrace();
					Dialogs.showMessage(
							ActivityCustomizeProduct.this,
							getString(R.string.complete_design)
					);
				}
				// Counted down after both the save and the IOException path, so a waiting order
				// never blocks on a failed save.
				previewLatch.countDown();
			}
		});
	}

	private void resetTabStyles()
	{
		// Returns every tab to its unselected icon, color and transparent background; the click
		// handlers then restyle the tab that was chosen.
		TextView text = (TextView) tabBar.findViewById(R.id.textview_text);
		TextView effects = (TextView) tabBar.findViewById(R.id.textview_effects);
		TextView layout = (TextView) tabBar.findViewById(R.id.textview_layout);
		TextView options = (TextView) tabBar.findViewById(R.id.textview_options);

		// Unselect all tabs
		text.setSelected(false);
		effects.setSelected(false);
		layout.setSelected(false);
		options.setSelected(false);

		text.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_abc_blue, 0, 0);
		text.setTextColor(getResources().getColor(R.color.blue_light));
		text.setBackgroundResource(R.drawable.bg_selector_transparent);
		effects.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_effects_green2, 0, 0);
		effects.setTextColor(getResources().getColor(R.color.green));
		effects.setBackgroundResource(R.drawable.bg_selector_transparent);
		layout.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_layout_red2, 0, 0);
		layout.setTextColor(getResources().getColor(R.color.orange));
		layout.setBackgroundResource(R.drawable.bg_selector_transparent);
		options.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_options_purple2, 0, 0);
		options.setTextColor(getResources().getColor(R.color.purple));
		options.setBackgroundResource(R.drawable.bg_selector_transparent);
	}

	public void onClickInfo(View view)
	{
		showHelpVideo();
	}

	@Override
	public void onBackPressed()
	{
		// Back first steps through earlier spaces, and only the first space asks for confirmation
		// to leave.
		if (currentSpaceIndex != 0)
		{
			previousSpace();
		} else
		{
			Dialogs.showConfirm(
					this,
					getString(R.string.confirm_leaving_design),
					new ConfirmDialog.Listener()
					{
						@Override
						public void onResult(boolean positive)
						{
							if (positive)
							{
								// Leaving clears the session, so the next visit reloads from
								// scratch.
								sessionState.clearSession();

								// A new design returns to photo selection, while edit mode simply
								// closes with a reverse slide.
								if (!editMode)
								{
									// Go back to image upload
									openPhotoSources(false);
								} else
								{
									ActivityCustomizeProduct.super.onBackPressed();
									overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_right
									);
								}
							}
						}
					}
			);
		}
	}

	public void onClickBack(View view)
	{
		onBackPressed();
	}

	@Override
	public void onClickHelp(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Help",
						"Customize Screen - Help",
						0
				)
		);
		Dialogs.showHelp(
				this,
				getString(R.string.help_text_canvas_customize),
				null,
				true,
				new HelpDialog.Listener()
				{
					@Override
					public void onDismissed(boolean positive)
					{
					}

					@Override
					public void onWatchVideo()
					{
						showHelpVideo();
					}
				}
		);
	}

	public void onClickAddMorePhotos(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Add More Photos",
						"Customize Screen - Add More Photos",
						0
				)
		);
		addMorePhotos();
	}

	@SuppressLint("NewApi")
	public void onClickOrder(View view)
	{
		// Every step requires the current space to be full; otherwise only the complete-design
		// message is shown.
		if (productView.getSpace().isFull())
		{
			// Generate thumbnail for product preview
			if (currentSpaceIndex == 0)
			{
				// The preview is always taken from the first space, whenever the user leaves it.
				cachePreview();
			}

			// Spaces before the last advance the flow; only the last one adds to the cart.
			if (currentSpaceIndex < spaceCount - 1)
			{
				goToNextSpace();
			} else
			// On last space, and add to cart
			{
				// Guards against a second tap starting another save while one is running; every
				// early return resets the flag.
				if (!orderInProgress)
				{
					orderInProgress = true;
					// Check if any space is not full
					for (int index = 0; index < customizeProduct.getSpaces().size(); index ++)
					{
						// The first space that is not full is reported and selected, and the save
						// stops there.
						if (!customizeProduct.getSpaces().get(index).isFull())
						{
							Dialogs.showMessage(
									this,
									getString(R.string.complete_design)
							);
							selectSpace(index);
							orderInProgress = false;
							return;
						}
					}

					// Wrap up
					if (previewLatch.getCount() != 0)
					{
						// Loading is shown only while the preview save is still running.
						showLoading();
					}

					PioUtils.runInBackground(new Runnable()
					{
						@Override public void run()
						{
							try
							{
								// Runs in the background because it waits for cachePreview to
								// finish writing the preview.
								previewLatch.await();

								// The design goes into the cart, so the session is cleared to make
								// the next visit start fresh.
								sessionState.clearSession();

								// Release the bitmaps before storing the spaces
								productView.recycleBitmaps();
								// Bitmaps are freed from the view and the design, then the view's
								// current space is written back to the current index of the
								// design.
								customizeProduct.stripBitmaps();
								currentSpace = productView.getSpace();
								customizeProduct.getSpaces().set(currentSpaceIndex, currentSpace);

								if (PioUtils.isCoaster(product.getId())
										&& getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1) == 1)
								{
									// Coasters of type 1, which is also the default when the extra
									// is missing, store a quantity of 4 on the last space.
									currentSpace.setQuantity(4);
								}

								CartItem cartItem = new CartItem(
										product,
										productVariant,
										customizeProduct,
										selectedColor,
										productView.getProductPreviewBitmapUrl(),
										1,
										productVariant.getPriceInfo().getPrice(),
										1
								);

								// The selected photos are stored as parallel name and JSON lists,
								// the same form onResume rebuilds the bundle from when the item is
								// edited again.
								Bundle selectedPhotoBundle = getIntent().getBundleExtra("PHOTOS");
								ArrayList<String> photoNames = new ArrayList<>();
								ArrayList<String> photoJsons = new ArrayList<>();
								if (selectedPhotoBundle != null)
								{
									for (String name : selectedPhotoBundle.keySet())
									{
										photoNames.add(name);
										photoJsons.add(
												((GenericPhoto) selectedPhotoBundle
														.getParcelable(name)).toJson().toString()
										);
									}
								}

								if (photoNames.size() != 0)
								{
									cartItem.setSelectedPhotosNames(photoNames);
									cartItem.setSelectedPhotosJson(photoJsons);
								}

								// Carry the quantity if it is already on cart
								if (cartItemPosition != -1)
								{
									// The old entry is removed and the new one put back at the
									// same position with the old quantity; for example, an entry
									// at position 2 with quantity 3 is replaced by the new design
									// at position 2 with quantity 3.
									cartItem.setQuantity(
											getCart().removeItem(cartItemPosition).getQuantity()
									);
									getCart().addItem(cartItem, cartItemPosition);
									// Reset so a second save would add a new entry instead of
									// replacing one again.
									cartItemPosition = -1;
								} else
								{
									getCart().addItem(cartItem);
								}

								saveCart();
								hideLoading();
								// RESULT_OK tells the calling screen that the item was saved
								// before this screen closes.
								setResult(RESULT_OK);
								finish();
								overridePendingTransition(
										R.anim.slide_in_right,
										R.anim.slide_out_left
								);
							} catch (InterruptedException e)
							{
								// An interrupted wait clears the guard so the user can try
								// ordering again.
								orderInProgress = false;
								hideLoading();
								e.printStackTrace();
							}
						}
					});
				}
			}
		} else
		{
			Dialogs.showMessage(
					this,
					getString(R.string.complete_design)
			);
		}
	}

	public void onClickEditTools(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Effects",
						"Customize Screen - Effects",
						0
				)
		);
		resetTabStyles();

		// Hide all other tab views
		editToolsView.setVisibility(View.GONE);
		productOptionsLayout.setVisibility(View.GONE);

		// Text and effects tools only show a coming-soon toast after the other panels are closed.
		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void onClickLayout(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Layout",
						"Customize Screen - Layout",
						0
				)
		);
		resetTabStyles();

		// Hide edit tools
		editToolsView.setVisibility(View.GONE);

		// The layout grid opens only for products that support layout change and have more than
		// one build option; a second tap closes it.
		if (!PioUtils.supportsLayoutChange(product.getId()))
		{
			Toast.makeText(getApplicationContext(), R.string.feature_not_available, Toast.LENGTH_SHORT).show();
		} else if (buildOptions.size() <= 1)
		{
			Toast.makeText(getApplicationContext(), R.string.single_layout_information, Toast.LENGTH_SHORT).show();
		} else if (productOptionsLayout.isShown())
		{
			view.setSelected(false);
			productOptionsLayout.setVisibility(View.GONE);
		} else
		{
			// The tab is highlighted by hand, since resetTabStyles has just returned every tab to
			// its normal style.
			view.setSelected(true);
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
					0, R.drawable.icon_layout, 0, 0
			);
			((TextView) view).setTextColor(Color.WHITE);
			((TextView) view).setBackgroundColor(getResources().getColor(R.color.orange));
			showLayoutOptions(view);
		}
	}

	public void onClickOptions(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Options",
						"Customize Screen - Options",
						0
				)
		);
		resetTabStyles();

		// Hide layout options
		productOptionsLayout.setVisibility(View.GONE);

		// Options toggle the edit tools panel, and the layout panel is always closed first.
		if (editToolsView.isShown())
		{
			view.setSelected(false);
			editToolsView.setVisibility(View.GONE);
		} else
		{
			view.setSelected(true);
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.icon_options_white2, 0, 0);
			((TextView) view).setTextColor(Color.WHITE);
			((TextView) view).setBackgroundColor(getResources().getColor(R.color.purple));
			editToolsView.setVisibility(View.VISIBLE);
		}
	}

	public void onClickText(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Text",
						"Customize Screen - Text",
						0
				)
		);
		resetTabStyles();

		// Hide other tab views
		editToolsView.setVisibility(View.GONE);
		productOptionsLayout.setVisibility(View.GONE);

		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void onClickChangeBackground(View view)
	{
		AnalyticsTracker.getInstance(this)
				.trackEvent(new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Change Background",
						"Customize Screen - Change Background",
						0
				));
		resetTabStyles();

		// Hide other tab views
		editToolsView.setVisibility(View.GONE);
		productOptionsLayout.setVisibility(View.GONE);

		// Go to color chooser
		if (PioUtils.supportsBackgroundChange(product.getId()))
		{
			// The color chooser gets the product, SKU and current color; its result is handled in
			// onActivityResult under the same request code.
			Intent colorChooserIntent = new Intent(this, ActivityCaseColorStyle.class);
			colorChooserIntent.putExtra("PRODUCT_ID", product.getId());
			colorChooserIntent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
			colorChooserIntent.putExtra("PRODUCT_COLOR", selectedColor);
			startActivityForResult(colorChooserIntent, 49159);
		} else
		{
			Toast.makeText(getApplicationContext(), R.string.feature_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	private PhotoSlot createPhotoSlot(GenericPhoto photo)
	{
		PhotoSlot slot = new PhotoSlot();

		// Inflated without attaching, because the view is added later on the UI thread through
		// mainHandler.
		View photoSlot = layoutInflater.inflate(R.layout.item_image_loading, photosLayout, false);
		slot.rootView = photoSlot;
		slot.photo = photo;

		slot.image = (MyImageView) photoSlot.findViewById(R.id.image);
		slot.progressBar = (ProgressBar) photoSlot.findViewById(R.id.progress);
		slot.progressBar.setProgress(0);
		slot.overlayView = photoSlot.findViewById(R.id.overlay_translucent);
		slot.checkIcon = (ImageView) photoSlot.findViewById(R.id.imageview_check);

		// Posts the view to mainHandler instead of adding it directly.
		if (photosLayout != null)
		{
			Message message = new Message();
			message.obj = photoSlot;
			mainHandler.sendMessage(message);
		}

		return slot;
	}

	private void selectSpace(int index)
	{
		// Indices out of range or equal to the current space are ignored, which also covers the
		// spinner echo from setSelection.
		if (index >= 0 && index < spaceCount && index != currentSpaceIndex)
		{
			// Leaving the first space refreshes the preview that the cart item will use.
			if (currentSpaceIndex == 0)
			{
				cachePreview();
			}

			currentSpaceIndex = index;
			refreshCurrentSpace();
			if (productView.getSpace().isEmpty())
			{
				autoArrangeIfNeeded();
			}
		}
	}

	private void showLayoutOptions(
			final View buttonTab)
	{
		final GridView optionsGrid = (GridView) findViewById(R.id.gridview_product_options);
		// The adapter is replaced on every open, so the grid always shows the current
		// buildOptions.
		optionsGrid.setAdapter(new BuildOptionsAdapter(this, buildOptions, 0));

		// Attach the item click listener only once
		if (optionsGrid.getOnItemClickListener() == null)
		{
			optionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The chosen option's first space response replaces only the current space of
					// the design.
					ProductBuildOption option = (ProductBuildOption)parent.getItemAtPosition(position);

					// Update customize product
					customizeProduct.getSpaces().set(
							currentSpaceIndex,
							new Space(option.getSpaceResponses().get(0))
					);

					// Hide the options and set selected state to be false
					productOptionsLayout.setVisibility(View.GONE);
					resetTabStyles();
					buttonTab.setSelected(false);

					// Record user's selection in extra
					if (cartItem == null)
					{
						// For a new design, the chosen option name is stored in the intent so a
						// later rebuild in loadFromIntent uses it; a missing list is first filled
						// with the first option's name for every space, for example two spaces and
						// option B on space 0 give [B, A].
						String buildOptionName = buildOptions.get(position).getName();
						ArrayList<String> optionNames =
								getIntent().getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES");
						if (optionNames == null)
						{
							optionNames = new ArrayList<>(spaceCount);
							String defaultBuildOptionName = buildOptions.get(0).getName();
							for (int index = 0; index < spaceCount; index++)
							{
								optionNames.add(defaultBuildOptionName);
							}
						}
						optionNames.set(currentSpaceIndex, buildOptionName);
						getIntent().putExtra("PRODUCT_BUILD_OPTION_NAMES", optionNames);
					}

					// Reapplies the design so the current space is redrawn and, when it has
					// photos, auto-arranged.
					setCustomizeProduct(customizeProduct);
				}
			});
		}

		// Show grid view
		productOptionsLayout.setVisibility(View.VISIBLE);
	}

	private void attachDragListener(final PhotoSlot slot)
	{
		slot.image.setOnTouchListener(new View.OnTouchListener()
		{
			// Half the side of the drag preview in dp; with a density of 2 the preview is 200 by
			// 200 pixels.
			int offset = 50;
			MyImageView dragView = null;
			RelativeLayout.LayoutParams dragParams =
					new RelativeLayout.LayoutParams(
							(int) (2 * offset * density), (int) (2 * offset * density));
			PointF downPoint = new PointF(), currentPoint = new PointF(),
					rawPoint = new PointF();
			// Holds the drag state between events of a single gesture; these fields belong to this
			// one listener and slot.
			boolean dragging = false;

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				currentPoint.x = event.getX();
				currentPoint.y = event.getY();
				rawPoint.x = event.getRawX();
				rawPoint.y = event.getRawY();

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Touching a photo highlights the product view at once, before any drag
						// begins.
						productView.fadeIn();

						downPoint.set(currentPoint);
						break;
					case MotionEvent.ACTION_MOVE:
						if (!dragging)
						{
							float dx = Math.abs(currentPoint.x - downPoint.x),
								  dy = Math.abs(currentPoint.y - downPoint.y);

							// A move more than twice as wide as it is tall lets the parent take
							// the gesture; for example, dx 30 and dy 10 is given up, while dx 30
							// and dy 20 starts a drag.
							if (dx > dy * 2)
							{
								v.getParent().requestDisallowInterceptTouchEvent(false);
								return false;
							}

							// Once dragging, the parent may no longer intercept, and a translucent
							// copy of the photo is added to the root layout as the drag preview.
							dragging = true;
							v.getParent().requestDisallowInterceptTouchEvent(true);
							dragView = new MyImageView(v.getContext());
							dragView.setAlpha(0.4f);
							dragView.setImageDrawable(((MyImageView) v).getDrawable());
							dragView.setCacheKey(((MyImageView) v).getCacheKey());
							dragView.setAdjustViewBounds(true);
							dragView.setScaleType(ImageView.ScaleType.CENTER_CROP);

							dragParams.leftMargin = (int) rawPoint.x - offset;
							dragParams.topMargin = (int) rawPoint.y - offset;
							dragParams.rightMargin = -2 * offset;
							dragParams.bottomMargin = -2 * offset - bottomOffset;

							rootLayout.addView(dragView, dragParams);
						}

						if (dragView != null)
						{
							// The preview follows the finger by its offset from the down point,
							// shifted by the top offset and by half the preview size.
							dragParams.leftMargin = (int) (rawPoint.x - downPoint.x) - offset;
							dragParams.topMargin =
									(int) (rawPoint.y - downPoint.y - topOffset) - offset;

							dragView.setLayoutParams(dragParams);
						}

						// The layer under the raw touch point is highlighted on every move.
						productView.setHighlightedLayer(productView.findLayerAt(rawPoint));
						productView.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// On release or cancel, the photo is dropped onto the layer under the
						// finger, if there is one, and the preview is removed.
						productView.fadeOut();
						if (dragging)
						{
							if (dragView != null)
							{
								Layer dropLayer = productView.findLayerAt(rawPoint);

								if (dropLayer != null)
								{
									productView.setLayerImage(
											dragView.getDrawable(), slot.photo, dropLayer
									);
								}
								rootLayout.removeView(dragView);
								dragView.setAlpha(1f);
							}
							dragging = false;
						}
						productView.clearHighlight();
						break;
					default:
						break;
				}
				// Returning true consumes every event that is not handed to the parent, so the
				// later move and up events arrive here.
				return true;
			}
		});
	}

	private void setCustomizeProduct(CustomizeProduct updatedCustomizeProduct)
	{
		// Keeps an edited cart item pointing at the new design before redrawing and
		// auto-arranging.
		customizeProduct = updatedCustomizeProduct;
		if (cartItem != null)
		{
			cartItem.setCustomizeProduct(customizeProduct);
		}
		refreshCurrentSpace();
		autoArrangeIfNeeded();
	}

	private void handlePhotoAdded(GenericPhoto photo, boolean success)
	{
		// A failed download goes straight to onPhotoSlotReady, which removes the slot from the
		// strip.
		final PhotoSlot slot = slotsById.get(photo.getId());
		if (success)
		{
			// Lets the product view fill in sub-images that use this photo now that its file
			// exists.
			productView.populateSubimagesById(photo.getId());
			if (slot.photo == null || slot.image == null)
			{
				onPhotoSlotReady(slot, false);
				return;
			}

			// Loads the saved "<photo id>.jpg" from picturesDir into the slot's image view.
			PhotoFileLoader.load(
					this, picturesDir.getAbsolutePath() + File.separatorChar + slot.photo.getId() + ".jpg",
					slot.image,
					0,
					screenWidth,
					new PhotoFileLoader.Callback()
					{
						@Override
						public void onLoaded(final boolean success)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (success)
									{
										// Only a loaded slot gets the drag listener and joins
										// photoSlots, which is the list auto-arrange draws from.
										attachDragListener(slot);
										photoSlots.add(slot);
										updatePhotoOverlays();
									}

									onPhotoSlotReady(slot, success);
								}
							});
						}
					}
			);
		} else {
			onPhotoSlotReady(slot, success);
		}
	}

	private void addMorePhotos()
	{
		// Sets fromEdit, which keeps this screen open and passes the current SKU on.
		openPhotoSources(true);
	}

	private void openPhotoSources(boolean fromEdit)
	{
		// When photo sources are turned off and this is not an add-more request, the screen just
		// closes.
		if (PIO.getConfig().isPhotosourcesDisabled()
				&& !fromEdit
				&& !PIO.getConfig().isPhotoSourcesEnabledInCustomizeProduct())
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}

		Intent intent = new Intent(ActivityCustomizeProduct.this, ActivityImageUpload.class);
		// The flags bring an existing upload screen to the front, and the current extras are
		// passed on with it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtras(getIntent());
		intent.putExtra("ADD_MORE_PHOTOS", fromEdit);
		intent.putExtra("PRODUCT_COASTERS_TYPE", 1);
		if (fromEdit)
		{
			intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
		}
		// The result comes back under the same request code, which onActivityResult does not
		// check.
		startActivityForResult(intent, 49153);

		// Going back to upload replaces this screen, while adding more photos keeps it underneath.
		if (!fromEdit)
		{
			finish();
		}

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onPhotoSlotReady(PhotoSlot slot, boolean success)
	{
		// Every photo in the batch calls this exactly once, whether it succeeded or failed; a
		// success hides the progress bar, and a failure removes the slot's view.
		if (success)
		{
			if (slot.progressBar != null)
			{
				slot.progressBar.setVisibility(View.GONE);
			}
		} else
		{
			if (slot.rootView != null)
			{
				photosLayout.removeView(slot.rootView);
			}
		}

		photosLatch.countDown();

		// The non-short-circuit OR keeps the flag set once any photo fails; for example, results
		// true, false, true leave it true.
		photoDownloadFailed = !success | photoDownloadFailed;

		// The last report ends the batch.
		if (photosLatch.getCount() == 0)
		{
			onPhotosFinished();
		}
	}

	public void onClickRandomize(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Shuffle",
						"Customize Screen - Shuffle",
						0
				)
		);
		resetTabStyles();

		// Hide other tab views
		editToolsView.setVisibility(View.GONE);
		productOptionsLayout.setVisibility(View.GONE);

		// Passing null is fine because the view argument is not used.
		onClickRandomAutoArrange(null);
	}

	public void onClickRandomAutoArrange(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Auto Random Arrange",
						"Customize Screen - Auto Random Arrange",
						0
				));
		// Does nothing until at least one photo has loaded.
		if (photoSlots.size() != 0)
		{
			autoArrangeLayers();
		}
	}

	public void onClickManualDragDrop(View view)
	{
		AnalyticsTracker.getInstance(this).trackEvent(
				new AnalyticsEvent(
						"Customization Screen Buttons",
						"Customize Screen - Manual Drag and Drop",
						"Customize Screen - Manual Drag and Drop",
						0
				));
		// Choosing manual placement only hides the prompt and may play the help video.
		showHelpVideoIfNeeded();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 56797/*help video*/)
		{
			if (resultCode == RESULT_OK)
			{
				// Watching the help video to the end stops it from being offered again.
				getSharedPrefs().edit().putBoolean("PLAY_HELP_VIDEO", false).commit();
			}
		} else if (requestCode == 49159/*Color*/)
		{
			if (resultCode == RESULT_OK)
			{
				// A color change blocks auto-arrange and writes the color and variant into the
				// session; on the following resume, when the session is not dirty, its SKU matches
				// the intent's, so loadFromIntent takes those values.
				getIntent().putExtra("BLOCK_AUTO_ARRANGE", true);
				sessionState.color = data.getIntExtra("PRODUCT_COLOR", -2);

				String variantSku = data.getStringExtra("PRODUCT_VARIANT_SKU");
				if (TextUtil.isNotEmpty(variantSku))
				{
					// The variant is looked up in the variants fetched earlier, and the intent's
					// SKU is updated to match it.
					sessionState.productVariant = ProductVariant.findBySku(productVariants, variantSku);
					getIntent().putExtra("PRODUCT_VARIANT_SKU", variantSku);
				}
			}
		}
	}

	private void showHelpVideo()
	{
		Intent intent = new Intent(this, ActivityAnimatedHelp.class);
		// Points the help player at the help video bundled in the app's raw resources.
		intent.putExtra(
				"VIDEO_URL",
				"android.resource://" + getPackageName() + "/" + R.raw.customize_help_video
		);
		startActivityForResult(intent, 56797);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void resetState()
	{
		// A reset of the base state also clears the shared customization session.
		super.resetState();
		sessionState.clearSession();
	}

	/**
	 * Shared by every instance of the screen; dirty tells onResume that the stored design must not
	 * be reused.
	 */
	static class SessionState
	{
		public int color;
		public CustomizeProduct customizeProduct;
		public ProductVariant productVariant;
		public boolean dirty;

		/**
		 * The initial state is dirty, so the first visit in a process always reloads.
		 */
		private SessionState()
		{
			clearSession();
		}

		/**
		 * Empties the stored values without marking them dirty; onResume calls it once it has
		 * decided to reload.
		 */
		public void reset()
		{
			color = -2;
			customizeProduct = null;
			productVariant = null;
			dirty = false;
		}

		/**
		 * Used when a design is finished, abandoned or failed, so the next onResume reloads.
		 */
		public void clearSession()
		{
			reset();
			dirty = true;
		}
	}
}
