/*
 * These tests drive the connect screen through connecting, disconnecting, logging out, relaunching
 * and failed starts. They run against the real OpenVpnService and the server list that the
 * provider answers for a signed-in account. signedIn sets up shared static state for each test:
 * the AccountConfig account, the parsed server list and the service's state. It registers the
 * service's binder so that the screen's bindService reaches the instance the test holds.
 * Robolectric only records startService intents, so tapToConnect hands the launch intent to the
 * service itself. stopOpenVpn then calls quit so that the next test starts from an ended service.
 */
package com.evmevia.openvpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.R;
import com.evmevia.openvpn.objectclass.ServerManager;
import com.evmevia.openvpn.openvpn.core.OpenVPN;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.utils.AccountConfig;
import com.evmevia.openvpn.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import provider.ProviderServer;

/** Jobs 8 to 12: connecting, disconnecting, logging out and the errors on the way. */
public class VpnTest extends AppTestCase {
    private Application app;
    /**
     * Made in signedIn. Its onBind result is what the screen binds to, and tapToConnect feeds it
     * the start command.
     */
    private ServiceController<OpenVpnService> service;
    private ConnectActivity screen;

    /** A signed-in user with the server list loaded, on the connect screen. */
    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        AccountConfig account = AccountConfig.getAccountConfig();
        account.setAccountId("alice");
        account.setVPNUsername("alice");
        account.setVPNPassword("wonderland");
        StringBuffer list = new StringBuffer();
        // DownloadServers fills the buffer with the account's server lines. The null error buffer
        // means no message is wanted.
        assertTrue(Utils.DownloadServers("alice", list, null));
        // The saved server "1" selects the second entry as current, which
        // tappingTheCircleConnectsThroughOpenVpn expects to be Frankfurt.
        ServerManager.parseServerItems(list.toString(), new StringBuffer(), "1");
        // Android's part: the service that bindService and startService reach.
        service = Robolectric.buildService(OpenVpnService.class).create();
        // The bind intent needs the START_SERVICE action, because onBind hands out its LocalBinder
        // only for that action, as EngineRulesTest checks.
        Intent bind = new Intent(app, OpenVpnService.class).setAction(OpenVpnService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVpnService.class), service.get().onBind(bind));
        // The screen is built last, so any bind it makes during setup gets the binder registered
        // above.
        screen = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    @After
    public void stopOpenVpn() {
        // quit leaves the service in SERVICEEND. Without it, the static VPN state would carry into
        // the next test.
        service.get().quit();
    }

    /** Taps the circle and answers the VPN permission request as the user would. */
    private void tapToConnect() {
        screen.prgConnect.performClick();
        // The click starts the VPN permission request asynchronously, so the test waits for it
        // before taking it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answering RESULT_OK plays the user accepting the request, which lets the app go on to
        // startService.
        shadowOf(screen).receiveResult(permission, Activity.RESULT_OK, null);
        waitFor(() -> launchIntent() != null);
        // The recorded intent is delivered by hand with flags 0 and start id 1, since Robolectric
        // never runs a started service on its own.
        service.withIntent(launchIntent()).startCommand(0, 1);
    }

    /** The startService intent of VPNLaunchHelper, beside the bindService ones. */
    private Intent launchIntent() {
        // Only the launch intent carries extras, which is how it is told apart from the bind
        // intents. The first such intent wins, and null means the launch has not happened yet.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (started.getExtras() != null)
                return started;
        return null;
    }

    private void connect() {
        tapToConnect();
        waitFor(() -> screen.mState == ConnectActivity.EState.CONNECTED);
    }

    private void assertDisconnected() {
        // A full stop needs all three conditions: the service ended, the screen back in
        // DISCONNECT, and the circle unchecked.
        waitFor(() -> OpenVpnService.getVPNState() == OpenVPN.EVPNState.SERVICEEND
                && screen.mState == ConnectActivity.EState.DISCONNECT && !screen.prgConnect.mbChecked);
        assertEquals(screen.getString(R.string.connect), screen.prgConnect.getText().toString());
        assertTrue(screen.layoutSlServer.isEnabled());
    }

    @Test
    public void tappingTheCircleConnectsThroughOpenVpn() {
        screen.rdoUDP.setChecked(true);
        connect();
        assertEquals(OpenVPN.EVPNState.CONNECTED, OpenVpnService.getVPNState());
        assertEquals(screen.getString(R.string.connected), screen.prgConnect.getText().toString());
        assertTrue(screen.prgConnect.mbChecked && screen.prgConnect.isEnabled());
        // The screen holds the very instance built in signedIn, which proves the registered binder
        // was used.
        assertEquals(screen.mService, service.get());
        String profile = ServerManager.getCurrServerItem().name;
        assertEquals("Frankfurt", profile);
    }

    @Test
    public void tappingAgainDisconnects() {
        connect();
        // A click on a connected, checked circle disconnects instead of starting a new connection.
        screen.prgConnect.performClick();
        assertDisconnected();
    }

    @Test
    public void logoutStopsTheVpnAndReturnsToSignIn() {
        connect();
        screen.btnLogout.performClick();
        waitFor(() -> screen.isFinishing() && OpenVpnService.getVPNState() == OpenVPN.EVPNState.SERVICEEND);
        // One sign-in screen, however many state reports arrive before the screen is gone.
        Intent main = null;
        // Every started activity is drained. Only intents with a component count, and the
        // assertion inside allows just one of them.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                assertEquals(null, main);
                main = started;
            }
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The relaunched launcher has no signed-in session, so it opens SignInActivity for result.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void startingAgainReturnsToTheRunningVpn() {
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a VPN running, the launcher starts ConnectActivity directly with startActivity, not
        // the for-result sign-in path.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        assertEquals(ConnectActivity.EState.CONNECTED, screen.mState);
        assertEquals(screen.getString(R.string.connected), screen.prgConnect.getText().toString());
        // Rebound: the running connection's reports reach the new screen, and it can disconnect.
        screen.prgConnect.performClick();
        assertDisconnected();
    }

    @Test
    public void aProfileFailingItsCheckShowsTheConfigError() {
        // An empty username makes the profile check fail with error_empty_username before any
        // permission request is made.
        AccountConfig.getAccountConfig().setVPNUsername("");
        screen.prgConnect.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.error_empty_username),
                shadowOf(dialog).getMessage().toString());
        // The dialog's positive button sends the screen back to DISCONNECT with the circle enabled
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.mState == ConnectActivity.EState.DISCONNECT);
        assertTrue(screen.prgConnect.isEnabled());
    }

    @Test
    public void aRefusedVpnLoginStopsTheService() {
        // The wrong password is refused at VPN login, and the service is expected to end.
        AccountConfig.getAccountConfig().setVPNPassword("wrong");
        tapToConnect();
        assertDisconnected();
    }

    @Test
    public void tappingWhileConnectingStops() {
        tapToConnect();
        // The UI thread takes OpenVPN's reports one at a time: the first one enables the circle.
        long end = System.currentTimeMillis() + 20000;
        // Running the main looper one task at a time stops right after the first report enables
        // the circle, while the state is still CONNECTING. The loop is bounded at 20 seconds.
        while (!screen.prgConnect.isEnabled() && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(ConnectActivity.EState.CONNECTING, screen.mState);
        screen.prgConnect.performClick();
        assertDisconnected();
        // No second permission request is started after the stop.
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
    }

    /** A failed download, a profile that can't be read and a list without servers. */
    @Test
    public void aConnectThatCannotStartResetsTheScreen() {
        // The provider has no profile for this server, so the download fails. The click still sets
        // CONNECTING first.
        ServerManager.parseServerItems("xx,Nowhere,127.0.0.9", new StringBuffer(), "");
        screen.prgConnect.performClick();
        assertEquals(ConnectActivity.EState.CONNECTING, screen.mState);
        assertStoppedWithoutVpn();

        // The answered profile leaves its ca block unclosed, which ConfigParser refuses as
        // unusable.
        provider.createContext("/ovpnprofiles/xx-Unreadable_udp.ovpn",
                ex -> ProviderServer.reply(ex, 200, "client\n<ca>\n"));
        ServerManager.parseServerItems("xx,Unreadable,127.0.0.9", new StringBuffer(), "");
        // UDP is chosen so the requested path ends in _udp, matching the context registered above.
        screen.rdoUDP.setChecked(true);
        screen.prgConnect.performClick();
        assertStoppedWithoutVpn();

        // "Access denied." is the text a denied server-list download comes back as, and it holds
        // no server line.
        ServerManager.parseServerItems("Access denied.", new StringBuffer(), "");
        screen.prgConnect.performClick();
        assertStoppedWithoutVpn();
    }

    private void assertStoppedWithoutVpn() {
        waitFor(() -> screen.mState == ConnectActivity.EState.DISCONNECT && screen.prgConnect.isEnabled());
        // Besides being idle, the circle must have stopped animating, and no permission request
        // may have been started.
        assertFalse(screen.prgConnect.isAnimation());
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
    }
}
