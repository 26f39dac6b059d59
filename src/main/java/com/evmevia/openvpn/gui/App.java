package com.evmevia.openvpn.gui;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the code that has no other one at hand.
 */
public class App extends Application {
	private static Context sAppContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sAppContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sAppContext;
	}
}
