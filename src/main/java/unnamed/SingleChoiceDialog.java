/*
 * Dialog fragment that lists the items through an adapter whose rows come from the item view
 * factory, with no item checked at first. All four setters must be called before the dialog is
 * created, because the adapter, the click handler and onCancel read the fields without null
 * checks. A tap hands the tapped item to onChoice and leaves the dialog open. Cancelling with back
 * or an outside tap calls onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Lets the user pick one of the items, each shown by the item view factory; a tap reports the item and leaves the
 * dialog to the listener to dismiss.
 */
public class SingleChoiceDialog<T> extends DialogFragment {

	public interface ItemViewFactory<T> {
		View createView(LayoutInflater inflater, ViewGroup parent, T item);
	}

	public interface OnChoiceListener<T> {
		void onChoice(T result);

		void onCancel();
	}

	private String title;
	private List<T> items;
	private ItemViewFactory<T> itemViewFactory;
	private OnChoiceListener<T> onChoiceListener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public void setItemViewFactory(ItemViewFactory<T> itemViewFactory) {
		this.itemViewFactory = itemViewFactory;
	}

	public void setOnChoiceListener(OnChoiceListener<T> onChoiceListener) {
		this.onChoiceListener = onChoiceListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public T getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The position is the id; items carry no ids of their own.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each call asks the factory for a new row; convertView is not passed on.
				return itemViewFactory.createView(getActivity().getLayoutInflater(), parent, items.get(position));
			}
		};
		// -1 leaves every item unchecked at the start.
		return new AlertDialog.Builder(getActivity()).setTitle(title).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position, so it indexes items directly.
				onChoiceListener.onChoice(items.get(which));
			}
		}).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Called after the base handling; a dismiss made in code does not reach here.
		onChoiceListener.onCancel();
	}
}
