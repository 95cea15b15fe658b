/*
 * Adapts an Android Menu to a list: the count, items and ids come straight from the menu. Each row
 * is either the item's own action view or a freshly inflated list_item_navigation layout. getView
 * then fills in whichever standard summary, icon and title views the row contains, and sets text
 * and a left icon directly on rows that are themselves text views. Whether a row is enabled
 * follows its MenuItem.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralvirex.premium.R;

public class NavigationMenuAdapter extends BaseAdapter implements ListAdapter {
		
	private Context _context;
	private Menu _menu;
	private int _viewId;
	
	public NavigationMenuAdapter(Context context, Menu menu) {
		_menu = menu;
		_context = context;
		_viewId = R.layout.list_item_navigation;
	}
	
	public int getCount() {
		return _menu.size();
	}
	
	public Object getItem(int index) {
		return _menu.getItem(index);
	}
	
	public long getItemId(int index) {
		// The row id is the menu item's own id, not its position.
		return _menu.getItem(index).getItemId();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup group) {
		View base;
		
		MenuItem item = _menu.getItem(position);
		
		// Use the item's action view if it has one, otherwise inflate the default layout
		if (MenuItemCompat.getActionView(item) != null) {
			base = MenuItemCompat.getActionView(item);
			// ListView children need AbsListView.LayoutParams; other params are converted, keeping
			// width and height, and a view without params fills the row's width.
			if (base.getLayoutParams() == null) {
				base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			} else if (!(base.getLayoutParams() instanceof AbsListView.LayoutParams)) {
				base.setLayoutParams(new AbsListView.LayoutParams(base.getLayoutParams()));
			}
		} else {
			base = View.inflate(_context, _viewId, null);
		}
		
		// The condensed title, when non-empty, goes into an android.R.id.summary view if the
		// layout has one.
		if (item.getTitleCondensed() != null && !item.getTitleCondensed().equals("")) {
			TextView summaryView = (TextView)base.findViewById(android.R.id.summary);
			
			if (summaryView != null) {
				summaryView.setText(item.getTitleCondensed());
			}
		}
		
		View iconView = base.findViewById(android.R.id.icon);
		if (iconView != null && iconView instanceof ImageView) {
			// With no icon, the icon view is hidden rather than left empty.
			if (item.getIcon() != null) {
				((ImageView)iconView).setImageDrawable(item.getIcon());
			} else {
				iconView.setVisibility(View.GONE);
			}
		}
		
		// Get the title view and set the title of the item or use included text field
		View titleView = base.findViewById(android.R.id.title);
		if (titleView != null && titleView instanceof TextView) {
			TextView txt = (TextView)titleView;
			// A null or empty title leaves the layout's existing title text untouched.
			if (item.getTitle() != null) {
				if (!item.getTitle().toString().equalsIgnoreCase("")) {
					txt.setText(item.getTitle());
				}
			}
			
			// A layout without an icon view shows the icon as a left compound drawable on the
			// title, spaced by menu_icon_padding.
			if ((iconView == null) && (item.getIcon() != null)) {
				txt.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				int padding = _context.getResources().getDimensionPixelSize(R.dimen.menu_icon_padding);
				txt.setCompoundDrawablePadding(padding);
			}
		}
	
		// Contingency for TextViews and buttons for use with custom layouts
		if (base instanceof TextView) {
			// This also runs for a Button, since Button is a TextView subclass; unlike the title
			// view above, the title is set here even when it is empty.
			TextView txt = (TextView)base;
			
			if (item.getIcon() != null) {
				txt.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				int padding = _context.getResources().getDimensionPixelSize(R.dimen.menu_icon_padding);
				txt.setCompoundDrawablePadding(padding);
			}
			
			txt.setText(item.getTitle());
		}

		if (base instanceof Button) {
			Button btn = (Button)base;
			
			if (item.getIcon() != null) {
				btn.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				int padding = _context.getResources().getDimensionPixelSize(R.dimen.menu_icon_padding);
				btn.setCompoundDrawablePadding(padding);
			}
			
			btn.setText(item.getTitle());
		}
		
		return base;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position, so disabled menu items
		// cannot be selected.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return ((MenuItem)this.getItem(position)).isEnabled();
	}
}
