package com.google.android.gms.common;

/**
 * Stand-in for the Play services ConnectionResult: the outcome of a services check or connection.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
