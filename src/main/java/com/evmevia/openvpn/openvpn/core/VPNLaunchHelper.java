package com.evmevia.openvpn.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a profile's OpenVPN config into the app's storage and starts OpenVpnService, which runs
 * the OpenVPN program on it. The system property evmevia.openvpn.binary names that program.
 */
public class VPNLaunchHelper {
	private static final String OPENVPN_BINARY = System.getProperty("evmevia.openvpn.binary", "openvpn");

	public static void startOpenVpn(VpnProfile startprofile, Context context) {
		File conf = new File(context.getCacheDir(), "android.conf");
		try {
			FileWriter cfg = new FileWriter(conf);
			cfg.write(startprofile.getConfigFile());
			cfg.close();
		} catch (IOException e) {
			Log.e("VPNLaunchHelper", "Writing the OpenVPN config failed", e);
			return;
		}

		String[] argv = {OPENVPN_BINARY, "--config", conf.getAbsolutePath()};
		Intent startVPN = new Intent(context, OpenVpnService.class);
		startVPN.putExtra(OpenVpnService.EXTRA_ARGV, argv);
		startVPN.putExtra(OpenVpnService.EXTRA_PROFILE, startprofile);
		context.startService(startVPN);
	}
}
