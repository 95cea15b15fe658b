/*
 * Lets a popup fragment report an int identifying its result type.
 */
package com.ralvirex.premium.fragment;

public interface PopupProvider {

	int getResultType();
	
}
