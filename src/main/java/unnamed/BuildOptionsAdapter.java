/*
 * Adapts build options to rows of the platform's one-line list item, showing each option's name
 * and shading the row at the selected position light grey.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import print.io.beans.producttemplate.ProductBuildOption;

/**
 * The layouts grid: one cell per build option showing its name, the selected one shaded.
 */
public class BuildOptionsAdapter extends ArrayAdapter<ProductBuildOption>
{
	private final int selectedPosition;

	public BuildOptionsAdapter(Context context, List<ProductBuildOption> options, int selectedPosition)
	{
		super(context, android.R.layout.simple_list_item_1, options);
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The parent adapter creates or reuses the TextView row, which would show toString, so the
		// text is replaced with the name, and the background is set on every call so a reused row
		// cannot keep the selected row's grey.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		view.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
		return view;
	}
}
