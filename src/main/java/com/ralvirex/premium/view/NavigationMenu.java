package com.ralvirex.premium.view;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

/**
 * A Menu that is never shown as one: a MenuInflater fills it and NavigationMenuAdapter lists its
 * items in the navigation drawer.
 */
public class NavigationMenu extends MenuBuilder {

	public NavigationMenu(Context context) {
		super(context);
	}
}
