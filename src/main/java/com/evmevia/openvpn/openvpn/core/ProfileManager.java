/*
 * Keeps saved profiles in memory, keyed by UUID string. getInstance creates the single instance on
 * its first call and loads each profile listed in the preferences from the file named by its id
 * plus ".vp". addProfile changes only memory: saveProfile writes the profile's file and
 * saveProfileList writes the id set, and a profile needs both to load again in a new process.
 */
package com.evmevia.openvpn.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The saved VPN profiles: each in its own file of the app's private storage, their ids in a list
 * kept in the app's preferences.
 */
public class ProfileManager {
	private static final String PREFS_NAME = "VPNList";
	private static final String VPN_LIST = "vpnlist";
	private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";

	private static ProfileManager instance = null;

	private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
			instance.loadVPNList(context);
		}
		return instance;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void loadVPNList(Context context) {
		Set<String> vlist = getPreferences(context).getStringSet(VPN_LIST, new HashSet<String>());
		for (String uuid : vlist) {
			try {
				// A missing or unreadable file is logged and skipped, and the remaining profiles
				// still load.
				ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
				VpnProfile vp = (VpnProfile) in.readObject();
				in.close();
				// Keyed by the id stored in the object, not by the listed file name.
				profiles.put(vp.getUUIDString(), vp);
			} catch (IOException | ClassNotFoundException e) {
				Log.e("ProfileManager", "Loading VPN profile " + uuid + " failed", e);
			}
		}
	}

	public VpnProfile getProfileByName(String name) {
		// If several profiles share a name, the one returned depends on the HashMap's order.
		for (VpnProfile vp : profiles.values()) {
			if (vp.mName.equals(name))
				return vp;
		}
		return null;
	}

	public void addProfile(VpnProfile profile) {
		profiles.put(profile.getUUIDString(), profile);
	}

	public void saveProfileList(Context context) {
		// Stores a copy of the in-memory key set, replacing the whole list.
		getPreferences(context).edit().putStringSet(VPN_LIST, new HashSet<String>(profiles.keySet())).commit();
	}

	public void saveProfile(Context context, VpnProfile profile) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE));
			out.writeObject(profile);
			out.close();
		} catch (IOException e) {
			Log.e("ProfileManager", "Saving VPN profile " + profile.mName + " failed", e);
		}
	}

	/** Recorded by the service when it starts OpenVPN with the profile. */
	static void setConnectedVpnProfile(Context context, VpnProfile profile) {
		getPreferences(context).edit().putString(LAST_CONNECTED_PROFILE, profile.getUUIDString()).commit();
	}

	public static void setConntectedVpnProfileDisconnected(Context context) {
		getPreferences(context).edit().remove(LAST_CONNECTED_PROFILE).commit();
	}
}
