/*
 * Builds a colour picker in two phases that share the productVariants field: the response callback
 * of the variants request fills the field, and the batch task's success hook then turns it into
 * swatch views. The loading indicator stays up from onCreate until that hook runs.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;
import print.io.network.RestClient;

import unnamed.BatchTask;
import unnamed.PioUtils;
import unnamed.ResponseCallback;

/**
 * Background colour chooser: fetches the variants of PRODUCT_ID and shows one swatch per variant colour; a tap
 * returns RESULT_OK with that variant's PRODUCT_COLOR and PRODUCT_VARIANT_SKU. A failed fetch closes it.
 */
public class ActivityCaseColorStyle extends ActivitySideMenu
{
	private int productId;
	private LinearLayout swatches;
	private List<ProductVariant> productVariants;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// -1 is used when the extra is absent, and it is passed on unchanged to the request and to
		// the colour lookup.
		productId = getIntent().getIntExtra("PRODUCT_ID", -1);
		swatches = new LinearLayout(this);
		swatches.setOrientation(LinearLayout.VERTICAL);
		setContentView(swatches);

		showLoading();
		BatchTask fetchTask = new BatchTask(this)
		{
			@Override
			public void onSuccess()
			{
				hideLoading();
				showSwatches();
			}

			@Override
			public void onFailure()
			{
				finish();
			}
		};
		RestClient.getProductVariants(
				productId,
				fetchTask,
				this,
				new ResponseCallback<ProductVariantsResponse>()
				{
					@Override
					public void onResponse(ProductVariantsResponse productVariantsResponse)
					{
						productVariants = productVariantsResponse.getProductVariants();
					}
				}
		);
		fetchTask.execute();
	}

	private void showSwatches()
	{
		// Relies on the response callback having stored productVariants before the success hook
		// runs; iterating a null list would throw here.
		for (final ProductVariant variant : productVariants)
		{
			// Variants without a colour get no swatch, so the screen can show fewer swatches than
			// there are variants.
			if (variant.getColor() == null)
			{
				continue;
			}
			final int color = PioUtils.getDefaultColor(productId, variant);
			View swatch = new View(this);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent result = new Intent();
					result.putExtra("PRODUCT_COLOR", color);
					result.putExtra("PRODUCT_VARIANT_SKU", variant.getSku());
					setResult(RESULT_OK, result);
					finish();
				}
			});
			// A height of 0 with a weight of 1 splits the vertical space evenly, so three swatches
			// each take a third.
			swatches.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
}
