/*
 * Runs one OpenVPN process per start request and drives it through the management interface.
 * onStartCommand takes the argv and profile from the intent and runs runOpenVpn on its own thread.
 * That thread opens a loopback listening socket, adds its port to the command line, starts the
 * process and reads management lines until the connection closes. processManagementLine updates
 * the static state, forwards reports to OpenVPN's listeners and answers password and hold
 * requests. quit signals the process and waits for that thread.
 */
package com.evmevia.openvpn.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.objectclass.ServerInfoItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN service: runs the OpenVPN program on the config that VPNLaunchHelper wrote and talks to
 * it over OpenVPN's management interface on loopback, passing every state on to OpenVPN's
 * listeners. It also holds the server list that the screens share.
 */
public class OpenVpnService extends VpnService {
	private static final String TAG = "OpenVpnService";
	public static final String START_SERVICE = "com.evmevia.openvpn.START_SERVICE";
	static final String EXTRA_ARGV = "com.evmevia.openvpn.ARGV";
	static final String EXTRA_PROFILE = "com.evmevia.openvpn.PROFILE";

	/** The servers of the last downloaded list; null until the first parse. */
	public static ArrayList<ServerInfoItem> mServerItems = null;
	public static int mCurrentServer = 0;
	/** The VPN permission request last shown to the user. */
	public static Intent VpnServiceIt = null;

	/**
	 * volatile, because the OpenVPN thread writes it while other threads read it through
	 * getVPNState.
	 */
	private static volatile OpenVPN.EVPNState mVPNState = OpenVPN.EVPNState.START;
	/**
	 * Set in onCreate, so GetLocalBinder returns null until a service instance has been created.
	 */
	private static LocalBinder mLocalBinder = null;

	private VpnProfile mProfile;
	private Thread mProcessThread = null;
	private Process mProcess = null;
	private PrintWriter mManagement = null;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	public static OpenVPN.EVPNState getVPNState() {
		return mVPNState;
	}

	public static LocalBinder GetLocalBinder() {
		return mLocalBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBinder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only intents with the START_SERVICE action get the local binder; all others go to
		// VpnService's own binding.
		if (intent != null && START_SERVICE.equals(intent.getAction()))
			return mLocalBinder;
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without argv starts nothing.
		if (intent == null || !intent.hasExtra(EXTRA_ARGV))
			return START_NOT_STICKY;

		final String[] argv = intent.getStringArrayExtra(EXTRA_ARGV);
		mProfile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
		ProfileManager.setConnectedVpnProfile(this, mProfile);
		mVPNState = OpenVPN.EVPNState.CONNECTING;

		mProcessThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOpenVpn(argv);
			}
		}, "OpenVPNProcessThread");
		mProcessThread.start();
		return START_NOT_STICKY;
	}

	private void runOpenVpn(String[] argv) {
		try {
			Socket management;
			// Port 0 lets the system pick a free port, with a backlog of 1. The listening socket
			// closes when this block ends, after the one accept.
			try (ServerSocket managementServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				List<String> cmd = new ArrayList<String>(Arrays.asList(argv));
				cmd.addAll(Arrays.asList("--management", "127.0.0.1", String.valueOf(managementServer.getLocalPort())));
				// Stderr is merged into stdout, so logOutput's single reader logs both streams and
				// keeps the output pipe drained.
				mProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				logOutput(mProcess);

				// If no connection arrives within 10 seconds, accept throws a timeout IOException,
				// which is logged; finally then destroys the process.
				managementServer.setSoTimeout(10000);
				management = managementServer.accept();
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(management.getInputStream(), "UTF-8"));
			mManagement = new PrintWriter(management.getOutputStream(), true);
			// Makes OpenVPN push every state change as a >STATE: line.
			managementCommand("state on");
			String line;
			while ((line = in.readLine()) != null)
				processManagementLine(line);
			management.close();
			// The read loop ends when OpenVPN closes the management connection; this then waits
			// for the process to exit.
			mProcess.waitFor();
		} catch (IOException e) {
			Log.e(TAG, "Running OpenVPN failed", e);
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while OpenVPN ran", e);
		} finally {
			mManagement = null;
			if (mProcess != null)
				mProcess.destroy();
		}
		// Reached whether the run ended normally or failed, so listeners always hear NOPROCESS at
		// the end.
		OpenVPN.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess,
				OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED);
	}

	private static void logOutput(final Process process) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = out.readLine()) != null)
						Log.i("openvpn", line);
				} catch (IOException e) {
					Log.i(TAG, "OpenVPN output closed");
				}
			}
		}).start();
	}

	private void processManagementLine(String line) {
		if (line.startsWith(">STATE:")) {
			// >STATE:time,NAME,description,local ip,remote ip
			String[] parts = line.substring(7).split(",", -1);
			if (parts.length < 2)
				return;
			// Every state except CONNECTED, including EXITING, counts as CONNECTING here.
			mVPNState = parts[1].equals("CONNECTED") ? OpenVPN.EVPNState.CONNECTED : OpenVPN.EVPNState.CONNECTING;
			OpenVPN.updateStateString(parts[1], parts.length > 2 ? parts[2] : "");
		} else if (line.startsWith(">PASSWORD:Verification Failed")) {
			OpenVPN.updateStateString("AUTH_FAILED", line);
		} else if (line.startsWith(">PASSWORD:Need ")) {
			// >PASSWORD:Need 'Auth' username/password
			String type = VpnProfile.openVpnEscape(line.split("'")[1]);
			managementCommand("username " + type + " " + VpnProfile.openVpnEscape(mProfile.mUsername));
			managementCommand("password " + type + " " + VpnProfile.openVpnEscape(mProfile.mPassword));
		} else if (line.startsWith(">HOLD:")) {
			managementCommand("hold release");
		}
	}

	private void managementCommand(String cmd) {
		// Commands sent before the connection exists or after it ended are dropped.
		if (mManagement != null)
			mManagement.println(cmd);
	}

	/**
	 * Stops OpenVPN, waits until it has ended and ends the service; the state is SERVICEEND when
	 * this returns.
	 */
	public synchronized void quit() {
		// A second call returns at once.
		if (mVPNState == OpenVPN.EVPNState.SERVICEEND)
			return;
		managementCommand("signal SIGINT");
		if (mProcessThread != null) {
			try {
				// Allows 5 seconds for a clean exit after SIGINT, then destroys the process and
				// waits up to 10 more.
				mProcessThread.join(5000);
				if (mProcessThread.isAlive() && mProcess != null) {
					mProcess.destroy();
					mProcessThread.join(10000);
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted while OpenVPN stopped", e);
			}
		}
		mVPNState = OpenVPN.EVPNState.SERVICEEND;
		OpenVPN.updateStateString("SERVICEEND", "", R.string.state_serviceend,
				OpenVPN.ConnectionStatus.LEVEL_SERVICEEND);
		stopSelf();
	}
}
