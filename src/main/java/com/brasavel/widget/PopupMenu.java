/*
 * Drop-down popup listing HolderBean entries, one avatar per row, with item clicks forwarded to a
 * caller-supplied listener. create() inflates the list and builds the PopupWindow, and it must run
 * before showAtLocation(), which uses that window directly; dismiss() tolerates a missing window.
 * The listener receives the menu itself, so the caller can read the tag or the lazily created
 * ContentValues attached to it and dismiss it from the callback.
 */
package com.brasavel.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;

import java.util.List;

public class PopupMenu {

	public interface OnMenuItemClickListener {
		void onClick(PopupMenu menu, AdapterView<?> parent, View view,
				int position, long id);
	}

	/**
	 * Adapter over the list passed to create(); as an inner class it uses the menu's context when
	 * rendering avatars.
	 */
	class HolderCapsuleAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<HolderBean> holderList;

		/**
		 * Cached row views, stored as the row's tag so recycled rows skip findViewById.
		 */
		public class ViewHolder {

			public ImageView ivHead = null;
			public ImageView ivHead1 = null;
		}

		public HolderCapsuleAdapter(Context context, List<HolderBean> holderList) {
			this.holderList = holderList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return holderList.size();
		}

		public Object getItem(int position) {
			return holderList.get(position);
		}

		/**
		 * Ids are just positions, so the id passed to the click listener equals the position.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			HolderBean holderBean = holderList.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.holder_capsule_item, null);
			}

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.ivHead = (ImageView) view
						.findViewById(R.id.capsule_item_head);
				viewHolder.ivHead1 = (ImageView) view
						.findViewById(R.id.capsule_item_head1);
				view.setTag(viewHolder);
			}

			ImageView ivHead;

			// The first row shows its avatar in ivHead and later rows in ivHead1. Both
			// visibilities are set on every call because a recycled row may come from the other
			// case.
			if (position == 0) {

				viewHolder.ivHead1.setVisibility(View.GONE);
				viewHolder.ivHead.setVisibility(View.VISIBLE);
				ivHead = viewHolder.ivHead;

			} else {
				viewHolder.ivHead1.setVisibility(View.VISIBLE);
				viewHolder.ivHead.setVisibility(View.GONE);
				ivHead = viewHolder.ivHead1;
			}

			holderBean.showHeadOnImageView(context, ivHead);
			return view;
		}
	}

	private ContentValues contentValues;

	private Context context;
	private PopupWindow popupWindow;

	private Object tag;
	private OnMenuItemClickListener onMenuItemClickListener;

	public PopupMenu(Context context) {
		this.context = context;
	}

	public void create(List<HolderBean> listData,
			final OnMenuItemClickListener responseListener) {
		this.onMenuItemClickListener = responseListener;
		View view = LayoutInflater.from(context).inflate(R.layout.popup_menu,
				null);

		ListView popup_menu_listview = (ListView) view
				.findViewById(R.id.popup_menu_listview);

		popup_menu_listview.setAdapter(new HolderCapsuleAdapter(context,
				listData));
		popup_menu_listview.setDividerHeight(1);
		popup_menu_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Reads the field rather than the parameter, so the listener from the
						// latest create() call is the one used.
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onClick(PopupMenu.this,
									parent, view, position, id);
						}
					}
				});
		this.popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.popupWindow.setAnimationStyle(R.style.menu_anim);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// A touch that reaches the content view itself dismisses the popup if it is showing, and
		// the touch is always consumed.
		this.popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return true;
			}
		});
	}

	public void dismiss() {
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
		}
	}

	/**
	 * Created on first request and then reused, so callers can stash values on the menu without a
	 * null check.
	 */
	public ContentValues getContentValues() {
		if (this.contentValues == null) {
			this.contentValues = new ContentValues();
		}
		return this.contentValues;
	}

	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Shows the popup as a drop-down under parent, shifted by x and y. It throws if create() was
	 * never called, because popupWindow is still null.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		this.popupWindow.showAsDropDown(parent, x, y);
		this.popupWindow.update();
	}
}
