/*
 * Adds a drop-down menu to a header view group found in the host activity, opened by the header
 * child whose id is btnRight. The constructor looks up the container. setExpandMenuItems then
 * binds the trigger, builds the popup once, and loads the item strings into its list. A click on
 * the trigger sizes and places the menu below the header and shows it. Picking an item closes the
 * popup and reports the item's index to the listener.
 */
package com.dorvonor.mmeeting;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

public class HeaderWithExpandMenu {

	private final Activity activity;

	private final int containerId;

	/**
	 * Set only by initialize; attachWoodHeader and the trigger click both read it, so the
	 * container must exist in the activity's layout.
	 */
	private ViewGroup container;

	/**
	 * Holds the same strings as menus, one per item, under the key "name" for the SimpleAdapter.
	 * setExpandMenuItems rebuilds both lists together.
	 */
	private ArrayList<TreeMap<String, String>> expandMenuItems;

	private final ArrayList<String> menus = new ArrayList<String>();

	private OnExpandMenuItemClickListener listener;

	private PopupWindow expandMenu;

	private View expandMenuTrigger;

	private View menuView;

	/**
	 * These stay zero until initHeaderExpandedMenu first reads them from resources.
	 */
	private int popupMenuItemTextSize, popupMenuItemPadding, popupMenuLeastWidth;

	public HeaderWithExpandMenu(Activity activity, int containerId,
			OnExpandMenuItemClickListener listener) {
		this.activity = activity;
		this.containerId = containerId;
		this.listener = listener;
		initialize();
	}

	/**
	 * Needs attachWoodHeader to have run, since expandMenu is created only there.
	 */
	public void hidePopup() {
		if (expandMenu.isShowing()) {
			expandMenu.dismiss();
		}
	}

	/**
	 * Finds the entry with the most characters, measures its pixel width at the menu text size and
	 * adds padding on both sides. The result is never less than the background's intrinsic width.
	 * For example, 60.2 px rounds up to 61, plus 2×20 padding gives 101, and a minimum of 120
	 * returns 120.
	 */
	private int calculateMenuItemWidth() {
		int size = menus.size();
		String longestString = null;
		int longestStringLength = -1;
		for (int i = 0; i < size; i++) {
			String text = menus.get(i);
			// Longest means most characters, not widest glyphs. With the strict comparison, the
			// first of several equal-length entries wins.
			if (text.length() > longestStringLength) {
				longestString = text;
				longestStringLength = text.length();
			}
		}

		Paint paint = new Paint();
		paint.setTextSize(popupMenuItemTextSize);
		int length = (int) Math.ceil(paint.measureText(longestString));
		int menuItemWidth = length + popupMenuItemPadding * 2;
		return Math.max(popupMenuLeastWidth, menuItemWidth);
	}

	/**
	 * Only direct children are searched, and if more than one matches, the last one found becomes
	 * the trigger. With no match the menu is still built but nothing opens it.
	 */
	public void attachWoodHeader() {
		expandMenuTrigger = null;
		int count = this.container.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = this.container.getChildAt(i);
			if (child.getId() == R.id.btnRight) {
				expandMenuTrigger = child;
			}
		}
		if (expandMenuTrigger != null) {
			expandMenuTrigger.setOnClickListener(onExpandTriggerClicked);
		}

		initHeaderExpandedMenu();
	}

	public void initialize() {
		this.container = (ViewGroup) this.activity.findViewById(this.containerId);
	}

	/**
	 * Attaches first so that menuView exists before setListAdapter looks up the list inside it.
	 */
	public void setExpandMenuItems(String[] menuItems) {
		attachWoodHeader();
		expandMenuItems = new ArrayList<TreeMap<String, String>>();
		menus.clear();
		for (int i = 0, l = menuItems.length; i < l; i++) {
			TreeMap<String, String> item = new TreeMap<String, String>();
			item.put("name", menuItems[i]);
			expandMenuItems.add(item);
			menus.add(menuItems[i]);
		}
		setListAdapter();
	}

	private void setListAdapter() {
		ListView menuItems = (ListView) this.menuView.findViewById(R.id.expanded_menu_items);

		String[] from = { "name" };
		int[] to = { R.id.expanded_menu_item_text };
		SimpleAdapter adapter = new SimpleAdapter(activity, expandMenuItems,
				R.layout.item_expanded_menu_item, from, to);
		menuItems.setAdapter(adapter);
		menuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (expandMenu.isShowing()) {
					expandMenu.dismiss();
				}
				// The position follows the order of the array passed to setExpandMenuItems.
				listener.onExpandMenuItemSelected(position);
			}
		});
	}

	private final View.OnClickListener onExpandTriggerClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This guard also keeps calculateMenuItemWidth from running on an empty list, where
			// longestString would stay null.
			if (expandMenuItems == null || expandMenuItems.size() == 0) {
				return;
			}

			// The menu sits 10 px in from the right edge and 10 px below the header's current
			// height, aligned top-right inside the full-window frame.
			int marginY = container.getHeight();
			int widthSpec = HeaderWithExpandMenu.this.calculateMenuItemWidth();
			int heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthSpec, heightSpec,
					Gravity.TOP | Gravity.RIGHT);
			params.rightMargin = 10;
			params.topMargin = marginY + 10;
			menuView.setLayoutParams(params);

			// The popup covers the whole window, so it is shown at 0,0 and the layout params place
			// the menu inside it.
			expandMenu.showAtLocation(v.getRootView(), Gravity.NO_GRAVITY, 0, 0);
		}
	};

	private void initHeaderExpandedMenu() {
		// The popup and its views are built once. Later calls only rebind the trigger.
		if (this.expandMenu == null) {
			Drawable background = activity.getResources().getDrawable(R.drawable.header_expanded_menu_bg);
			popupMenuLeastWidth = background.getIntrinsicWidth();
			popupMenuItemTextSize = activity.getResources().getDimensionPixelSize(R.dimen.medium_text_size);
			popupMenuItemPadding = activity.getResources().getDimensionPixelSize(R.dimen.medium_text_size);

			LayoutInflater inflater = activity.getLayoutInflater();

			FrameLayout backgroundView = new FrameLayout(activity);
			menuView = inflater.inflate(R.layout.layout_header_expanded_menu, backgroundView, false);
			backgroundView.addView(menuView);

			expandMenu = new PopupWindow(backgroundView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			expandMenu.setFocusable(true);

			// Any touch that reaches the backdrop closes the menu and is consumed.
			backgroundView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (expandMenu.isShowing()) {
						expandMenu.dismiss();
					}
					return true;
				}
			});

			ListView menuList = (ListView) menuView.findViewById(R.id.expanded_menu_items);
			// Every key event on the list closes the popup and is consumed, so the list cannot be
			// moved through with keys.
			menuList.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (expandMenu.isShowing()) {
						expandMenu.dismiss();
					}
					return true;
				}
			});
		}
	}

	public interface OnExpandMenuItemClickListener {
		void onExpandMenuItemSelected(int position);
	}

}
