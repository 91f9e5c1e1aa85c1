/*
 * List adapter that keeps every item in allItems and shows visibleItems, which the filter replaces
 * with the items whose titles match a text. Section items become header rows; other items become
 * rows with a title and a delete or download button. selectedItem, set by addItem with
 * keepSelection false, decides where insertItem places new items. Adding and inserting do not
 * notify the list, while removal and filtering do.
 */
package com.ixmetor.androidstudio.listing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemListAdapter extends BaseAdapter {
	/**
	 * Items added or inserted go into both lists; the filter reads allItems and replaces
	 * visibleItems.
	 */
	private List<ListItem> allItems = new ArrayList<>();
	private List<ListItem> visibleItems = new ArrayList<>();
	private final LayoutInflater inflater;
	private Filter filter = new ItemFilter();
	private ListItem selectedItem;

	public ItemListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.visibleItems = new ArrayList<>();
		allItems = new ArrayList<>();
	}

	private int getSelectedIndex() {
		return (allItems.indexOf(selectedItem));
	}

	public Filter getFilter() {
		return filter;
	}

	public ListItem getVisibleItem(int position) {
		return visibleItems.get(position);
	}

	public void addItem(ListItem item) {
		visibleItems.add(item);
		allItems.add(item);
	}

	/**
	 * With keepSelection false, the new item becomes the selected one.
	 */
	public void addItem(ListItem item, boolean keepSelection) {
		visibleItems.add(item);
		allItems.add(item);
		if (!keepSelection) {

			selectedItem = item;
		}

	}

	public void removeItem(ListItem item) {
		// List.remove uses equals, which ListItem inherits from Object, so only the same instance
		// is removed.
		visibleItems.remove(item);
		allItems.remove(item);
		notifyDataSetChanged();
	}

	/**
	 * With two or more items and a selected item among them, the new item goes in at the selected
	 * item's index in allItems, e.g. [a,b,c] with b selected gives [a,x,b,c]. When unfiltered,
	 * visibleItems gets the same index. When filtered, the item goes to the top. Otherwise it is
	 * appended.
	 */
	public void insertItem(ListItem item) {
		if (allItems.size() >= 2 && getSelectedIndex() >= 0) {
			int index = getSelectedIndex();
			// Equal sizes are taken to mean that no filter is active.
			if (visibleItems.size() == allItems.size()) {
				allItems.add(index, item);
				visibleItems.add(index, item);
			} else {
				allItems.add(index, item);
				visibleItems.add(0, item);
			}
		} else {
			allItems.add(item);
			visibleItems.add(item);
		}
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getVisibleItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the visible list, so it changes after filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is returned only when the item at position is null; otherwise a fresh row is
		// inflated on each call.
		View view = convertView;
		ListItem item = getVisibleItem(position);
		if (item != null) {
			if (item.section) {
				view = inflater.inflate(R.layout.list_item_section, parent,
						false);
				// Disable click listener for the section view
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setLongClickable(false);

				final TextView sectionView = (TextView) view
						.findViewById(R.id.list_item_section_text);
				sectionView.setText(item.getTitle());
			} else {
				view = inflater.inflate(
						R.layout.listview_item_img_text_singlechoice, parent,
						false);
				final TextView textView = (TextView) view
						.findViewById(R.id.txt);

				final ImageView delete = (ImageView) view
						.findViewById(R.id.deleteBut);

				final ImageView download = (ImageView) view
						.findViewById(R.id.downBut);

				// Highlighted rows may show the delete button and the item's typeface; other rows
				// show the download button.
				if (item.isHighlighted()) {
					if (item.deletable) {
						delete.setVisibility(View.VISIBLE);
					}
					if (item.getTypeface() != null) {
						textView.setTypeface(item.getTypeface());
					}
				} else {
                    download.setVisibility(View.VISIBLE);
				}

				textView.setText(item.getTitle());
			}
		}
		return view;
	}

	private class ItemFilter extends Filter {

		/**
		 * Filter runs this on a worker thread and applies the result in publishResults on the UI
		 * thread.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Matching is a case-insensitive substring test on the title, lowercased with English
			// rules, so an empty text matches every item.
			String filterString = constraint.toString().toLowerCase(Locale.ENGLISH);

			FilterResults results = new FilterResults();

			final List<ListItem> list = allItems;

			int count = list.size();
			final ArrayList<ListItem> newItems = new ArrayList<>();

			ListItem filterItem;


			for (int i = 0; i < count; i++) {
				filterItem = list.get(i);
				if (!filterItem.section && filterItem.getTitle().toLowerCase(Locale.ENGLISH)
						.contains(filterString)) {
					newItems.add(filterItem);
				}
				// Section headers are kept only when the text is empty, so a search shows plain
				// matches alone.
				if (filterItem.section && filterString.equals("")) {
					newItems.add(filterItem);
				}
			}
			results.count = newItems.size();
			results.values = newItems;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The old list is emptied and the change announced before visibleItems starts
			// referring to the filter's own result list.
			visibleItems.clear();
			notifyDataSetChanged();
			visibleItems = (List<ListItem>) results.values;
			notifyDataSetInvalidated();
		}
	}

}
