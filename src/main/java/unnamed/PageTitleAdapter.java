/*
 * Spinner adapter that shows each page title in the platform's simple spinner layout, and in its
 * drop-down layout when the list is open.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Page titles for the customize screen's page spinner.
 */
public class PageTitleAdapter extends ArrayAdapter<String>
{
	public PageTitleAdapter(List<String> titles, Context context)
	{
		super(context, android.R.layout.simple_spinner_item, titles);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
