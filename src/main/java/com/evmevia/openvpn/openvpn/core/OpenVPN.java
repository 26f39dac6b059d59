/*
 * Passes connection state reports to listeners. The two-argument updateStateString maps a
 * management-interface state name to a text resource and a ConnectionStatus level. The
 * four-argument form logs the report and calls each registered listener in the order they were
 * added. The listener list is static and shared by the whole process.
 */
package com.evmevia.openvpn.openvpn.core;

import android.util.Log;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.gui.App;

import java.util.Vector;

/**
 * State hub of the VPN engine: every state report of OpenVPN and of the service is handed to the
 * registered listeners with its text resource and connection level.
 */
public class OpenVPN {
	private static final String TAG = "OpenVPN";

	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_CONNECTING_SERVER_REPLIED,
		LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_WAITING_FOR_USER_INPUT,
		LEVEL_NOTCONNECTED,
		LEVEL_AUTH_FAILED,
		LEVEL_SERVICEEND
	}

	/** What the service is doing, as OpenVpnService.getVPNState() tells it. */
	public enum EVPNState {
		START,
		CONNECTING,
		CONNECTED,
		SERVICEEND
	}

	public interface StateListener {
		void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
	}

	/**
	 * A Vector, because the service reports from its OpenVPN thread while other code may add or
	 * remove listeners.
	 */
	private static final Vector<StateListener> stateListener = new Vector<StateListener>();

	/**
	 * Adding a listener that is already registered is ignored, so each listener hears each report
	 * once.
	 */
	public static void addStateListener(StateListener sl) {
		if (!stateListener.contains(sl))
			stateListener.add(sl);
	}

	public static void removeStateListener(StateListener sl) {
		stateListener.remove(sl);
	}

	/**
	 * A state named by OpenVPN's management interface, given its text and level here.
	 */
	public static void updateStateString(String state, String msg) {
		updateStateString(state, msg, getLocalizedState(state), getLevel(state));
	}

	public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
		Log.i(TAG, state + " " + msg);
		// A copy, so a listener may unregister itself while the report is handed on.
		for (StateListener sl : new Vector<StateListener>(stateListener))
			sl.updateState(state, msg, resid, level);
	}

	public static void logError(int resId) {
		// Uses App's static context, which stays null until App.onCreate has run.
		Log.e(TAG, App.getAppContext().getString(resId));
	}

	/**
	 * Names are compared exactly. Unlisted names, among them EXITING and NOPROCESS, fall through
	 * to LEVEL_NOTCONNECTED.
	 */
	static ConnectionStatus getLevel(String state) {
		if (state.equals("CONNECTED"))
			return ConnectionStatus.LEVEL_CONNECTED;
		if (state.equals("AUTH") || state.equals("GET_CONFIG") || state.equals("ASSIGN_IP")
				|| state.equals("ADD_ROUTES"))
			return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
		if (state.equals("CONNECTING") || state.equals("RESOLVE") || state.equals("TCP_CONNECT")
				|| state.equals("WAIT") || state.equals("RECONNECTING"))
			return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
		if (state.equals("AUTH_FAILED"))
			return ConnectionStatus.LEVEL_AUTH_FAILED;
		return ConnectionStatus.LEVEL_NOTCONNECTED;
	}

	/**
	 * Example: "RESOLVE" gives R.string.state_resolve, and any unlisted name gives state_unknow.
	 */
	static int getLocalizedState(String state) {
		if (state.equals("CONNECTING"))
			return R.string.state_connecting;
		else if (state.equals("RESOLVE"))
			return R.string.state_resolve;
		else if (state.equals("TCP_CONNECT"))
			return R.string.state_tcp_connect;
		else if (state.equals("WAIT"))
			return R.string.state_wait;
		else if (state.equals("AUTH"))
			return R.string.state_auth;
		else if (state.equals("GET_CONFIG"))
			return R.string.state_get_config;
		else if (state.equals("ASSIGN_IP"))
			return R.string.state_assign_ip;
		else if (state.equals("ADD_ROUTES"))
			return R.string.state_add_routes;
		else if (state.equals("CONNECTED"))
			return R.string.state_connected;
		else if (state.equals("RECONNECTING"))
			return R.string.state_reconnecting;
		else if (state.equals("EXITING"))
			return R.string.state_exiting;
		else if (state.equals("AUTH_FAILED"))
			return R.string.state_auth_failed;
		else if (state.equals("NOPROCESS"))
			return R.string.state_noprocess;
		return R.string.state_unknow;
	}
}
