package com.ralvirex.premium.taxipro.model;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Application subclass whose constructor publishes itself to a static field so the static helpers
 * below can reach a Context; every helper assumes the platform has already created it, otherwise
 * instance is null.
 */
public class ModelLibrary extends Application {
	private static ModelLibrary instance;
    private static String packageName = "com.ralvirex.premium";

    public static String getStringByName(String stringName)
    {
       // getIdentifier returns 0 when packageName has no string by that name, and getString(0)
       // then throws Resources.NotFoundException.
       int resId = instance.getResources().getIdentifier(stringName, "string",packageName);
       return instance.getString(resId);
    }

    public static int getResourceByName(String resourceType, String resourceName)
    {
        // resourceType is for example "drawable"; 0 means not found.
        return instance.getResources().getIdentifier(resourceName, resourceType,packageName);
    }

    public ModelLibrary() {
		instance = this;
	}
	
	public static ModelLibrary getInstance() {
		return instance;
	}
	
	public static boolean alwaysShowPickupOptions() {
		SharedPreferences prefs = instance.getSharedPreferences("settings", MODE_PRIVATE);
		// Defaults to true until a value has been saved.
		return prefs.getBoolean("always_show_location_options", true);
	}
	
	public static void setAlwaysShowPickupOptions(boolean value) {
		SharedPreferences prefs = instance.getSharedPreferences("settings", MODE_PRIVATE);
		prefs.edit().putBoolean("always_show_location_options", value).commit();
	}

    /**
     * Checks if it's the first time the app is run.
     * @return true if first run, false otherwise.
     */
    public static boolean isFirstRun(){
        SharedPreferences pref = instance.getSharedPreferences("settings", MODE_PRIVATE);
        // The flag is cleared on the first call, so only the first call per install returns true;
        // later calls, even in the same run, see false.
        if(pref.getBoolean("first_run", true)){
			pref.edit().putBoolean("first_run", false).commit();
			return true;
		}
        return false;
    }
	
	private static Communicator communicator;
	private static Config config;
	private static Session session;
	private static EventsManager events;
	private static TrackManager tracker;
	
	/**
	 * Return an instance of the communicator.
	 */
	public static Communicator getCommunicator() {
		// Created lazily on first use and then shared for the life of the process; the same
		// pattern applies to the getters below.
		if(communicator == null) communicator = new Communicator();
		return communicator;
	}
	
	/**
	 * Return an instance of the config
	 */
	public static Config getConfig() {
		if(config == null) config = new Config();
		return config;
	}
	
	/**
	 * Return an instance of session data
	 */
	public static Session getSession() {
		if(session == null) session = new Session();
		return session;
	}
	
	/**
	 * Return an instance of the events manager
	 */
	public static EventsManager getEventsManager() {
		if(events == null) events = new EventsManager();
		return events;
	}
	
	/**
	 * Return an instance of the Track manager
	 */
	public static TrackManager getTrackManager() {
		if(tracker == null) tracker = new TrackManager();
		return tracker;
	}

}
