/*
 * Shows cards in a RecyclerView, each with an icon and a radio button titled from string
 * resources, with at most one card checked at a time. addItem appends an item and rebinds the
 * whole list. setSelectedPosition rebinds only the old and new selected rows. A row click reads
 * the item back from the row's tag and passes it, its index and the view to the listener.
 * notifyItemClicked fires the same listener with no view. Neither click path changes the
 * selection; the caller must call setSelectedPosition.
 */
package com.ixmetor.androidstudio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.enums.EffectType;

import java.util.ArrayList;

public class CheckedImageAdapter<T extends CheckedImageAdapter.CardItem> 
				extends RecyclerView.Adapter
				implements View.OnClickListener {
	
	public static class CardItem {
		final int imageRes;
		
		final int titleRes;
		
		public CardItem(int image, int title) {
			imageRes = image;
			titleRes = title;
		}
	}
	
	public static class StyledCardItem extends CardItem {
		
		public final EffectType kind;
		public final String filterPrefix;
		public final String filterOptions;
		public final EffectType.SizeMode variant;
		
		public StyledCardItem(int image, int title, EffectType kind, String filterPrefix, String filterOptions, EffectType.SizeMode mode) {
			super(image, title);
			
			this.kind = kind;
			this.filterPrefix = filterPrefix;
			this.filterOptions = filterOptions;
			this.variant = mode;
		}
		
		public StyledCardItem(int image, int title, EffectType kind, String filterPrefix, String filterOptions) {
			super(image, title);
			
			this.kind = kind;
			this.filterPrefix = filterPrefix;
			this.filterOptions = filterOptions;
			// With this shorter constructor the size mode defaults to NONE.
			this.variant = EffectType.SizeMode.NONE;
		}
	}
	
	static class CardHolder extends RecyclerView.ViewHolder {
		private final ImageView icon;
		
		private final RadioButton radio;
		
		CardHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(android.R.id.icon);
			// The radio button is looked up under the framework title id, so the card layout must
			// use android.R.id.title for it.
			radio = (RadioButton) view.findViewById(android.R.id.title);
		}
	}
	
	private final LayoutInflater inflater;
	
	private final OnItemClickListener<T> listener;
	
	private final ArrayList<T> items = new ArrayList<>();
	
	/**
	 * -1 means nothing is selected; no index equals it, so bindItem leaves every radio unchecked.
	 */
	private int selectedPosition = -1;
	
	public CheckedImageAdapter(Context context, OnItemClickListener<T> listener) {
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast relies on every holder coming from createHolder.
		bindItem((CardHolder)holder, position);
	}
	
	public void addItem(T effect) {
		items.add(effect);
		notifyDataSetChanged();
	}
	
	public void bindItem(CardHolder holder, int index) {
		T item = items.get(index);
		
		// Bind data to view
		holder.radio.setText(item.titleRes);
		// Set on every bind, because a recycled holder still carries the checked state of the row
		// it showed before.
		holder.radio.setChecked(index == selectedPosition);
		holder.icon.setImageResource(item.imageRes);
		// The tag carries the item itself so onClick can recover it without knowing the holder's
		// position.
		holder.itemView.setTag(item);
		holder.itemView.setOnClickListener(this);
	}
	
	public CardHolder createHolder(ViewGroup parent, int viewType) {
		// Inflate layout for items
		final View v = inflater.inflate(R.layout.checked_image_card, parent, false);
		
		// Return holder
		return new CardHolder(v);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		// Only the two affected rows are notified. For example, moving from 2 to 5 rebinds row 2,
		// which becomes unchecked, and row 5, which becomes checked.
		if(position != selectedPosition) {
			// Update previous selected
			notifyItemChanged(selectedPosition);
			
			// Set the position as selected
			selectedPosition = position;
			
			// Notify changes
			notifyItemChanged(selectedPosition);
		}
	} 
	
	public void notifyItemClicked(int position) {
		listener.onItemClick(items.get(position), position, null);
	}
	
	@Override
	public void onClick(View view) {
		// Fire listener
		T selected = (T) view.getTag();
		// The position is found by searching the list for the tagged item, not taken from the
		// holder.
		listener.onItemClick(selected, items.indexOf(selected), view);
	}

	public static interface OnItemClickListener<T extends CheckedImageAdapter.CardItem> {
		
		void onItemClick(T item, int position, View view);
		
	}
	
}
