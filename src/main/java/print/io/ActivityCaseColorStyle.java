package print.io;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Background colour chooser: one swatch per colour of {@code R.array.case_colors}; a tap returns it as
 * PRODUCT_COLOR, with the incoming PRODUCT_VARIANT_SKU.
 */
public class ActivityCaseColorStyle extends ActivitySideMenu {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout swatches = new LinearLayout(this);
        swatches.setOrientation(LinearLayout.VERTICAL);
        TypedArray colors = getResources().obtainTypedArray(R.array.case_colors);
        for (int i = 0; i < colors.length(); i++) {
            final int color = colors.getColor(i, 0);
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    result.putExtra("PRODUCT_COLOR", color);
                    result.putExtra("PRODUCT_VARIANT_SKU", getIntent().getStringExtra("PRODUCT_VARIANT_SKU"));
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            swatches.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        colors.recycle();
        setContentView(swatches);
    }
}
