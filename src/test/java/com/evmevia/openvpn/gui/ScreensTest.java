/*
 * Drives the screens under Robolectric against the provider server that AppTestCase starts. start
 * builds MainActivity, takes the sign-in request it launches and builds SignInActivity from that
 * intent. signIn fills in the form and clicks, and signInAndLoad completes a sign-in and hands its
 * result back to MainActivity. Each test begins from the static state AppTestCase resets, and
 * waitFor runs the main looper until the asynchronous work has happened. The expected values, such
 * as three servers, Frankfurt and the alice credentials, are what these tests expect from the
 * provider.
 */
package com.evmevia.openvpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.R;
import com.evmevia.openvpn.objectclass.ServerManager;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.utils.AccountConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 7 and 13: start, sign-in, the server list and the screens that show it. */
public class ScreensTest extends AppTestCase {
    private MainActivity main;
    private Intent signInIntent;

    private SignInActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asks for sign-in during setup. The same intent is kept so the result can
        // later be delivered against it.
        signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
    }

    private static void signIn(SignInActivity screen, String user, String password, boolean remember) {
        ((EditText) screen.findViewById(R.id.edUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.edPassword)).setText(password);
        ((CheckBox) screen.findViewById(R.id.chkRememberme)).setChecked(remember);
        screen.findViewById(R.id.btnSignIn).performClick();
        // Clicking disables the button while the request runs; a wrong-password answer enables it
        // again.
        assertFalse(screen.findViewById(R.id.btnSignIn).isEnabled());
    }

    /** Signs in as alice and hands the result to MainActivity, which loads the server list. */
    private void signInAndLoad(boolean showWelcome) {
        SignInActivity screen = start();
        // Passes the welcome panel so the login fields are shown.
        screen.findViewById(R.id.btnNext).performClick();
        signIn(screen, "alice", "wonderland", true);
        // Sign-in is asynchronous, and the screen finishes only once the server has accepted it.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Set before the result is delivered, so MainActivity reads it after loading the servers:
        // false opens the connect screen, true searches for the fastest server.
        AccountConfig.getAccountConfig().setShowWelcome(showWelcome);
        // Delivering the result is what makes MainActivity load the server list.
        shadowOf(main).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void startOpensTheSignInScreenOnItsWelcomePanel() {
        SignInActivity screen = start();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frmWelcome).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lnLogin).getVisibility());
    }

    @Test
    public void nextLeavesTheWelcomePanelForGood() {
        SignInActivity screen = start();
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.frmWelcome).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnLogin).getVisibility());
        assertFalse(AccountConfig.getAccountConfig().getShowWelcome());
        // Once passed, the next start opens on the login panel.
        assertEquals(View.VISIBLE, start().findViewById(R.id.lnLogin).getVisibility());
    }

    @Test
    public void signingInLoadsTheServersAndOpensTheConnectScreen() {
        // The server id is a list index: with the servers in us, de, jp order, "1" picks the
        // second one, Frankfurt.
        AccountConfig.getAccountConfig().setServerId("1");
        signInAndLoad(false);
        waitFor(main::isFinishing);
        AccountConfig account = AccountConfig.getAccountConfig();
        assertEquals("alice", account.getAccountId());
        assertEquals("wonderland", account.getVPNPassword());
        assertEquals(3, OpenVpnService.mServerItems.size());

        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
        assertEquals("Frankfurt", ((TextView) screen.findViewById(R.id.txtServerName)).getText().toString());
        // For this server, txtCountry shows its address field.
        assertEquals("127.0.0.3", ((TextView) screen.findViewById(R.id.txtCountry)).getText().toString());
        assertEquals(R.drawable.de, shadowOf(((ImageView) screen.findViewById(R.id.imgFlag)).getDrawable())
                .getCreatedFromResId());

        // Remembered: the next sign-in screen is filled in.
        SignInActivity again = start();
        assertEquals("alice", ((EditText) again.findViewById(R.id.edUsername)).getText().toString());
        assertEquals("wonderland", ((EditText) again.findViewById(R.id.edPassword)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndEnablesTheControls() {
        SignInActivity screen = start();
        signIn(screen, "alice", "wrong", false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The authenticate info is not correct!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen.findViewById(R.id.btnSignIn).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backOnTheSignInScreenClosesTheApp() {
        SignInActivity screen = start();
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(signInIntent, Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withTheWelcomeFlagTheFastestServerIsSearched() {
        signInAndLoad(true);
        // The loading panel goes away once the server search has finished.
        waitFor(() -> main.findViewById(R.id.frmLoading).getVisibility() == View.GONE);
        ProgressDialog search = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, search.getMax());
        assertEquals(3, search.getProgress());
        assertFalse(search.isShowing());
        // No server answers on port 22 here: each failed probe takes the place of the best.
        assertEquals(2, OpenVpnService.mCurrentServer);
        assertEquals("2", AccountConfig.getAccountConfig().getServerId());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theConnectScreenShowsNoneWithoutServersAndKeepsTheProtocol() {
        // No line parses into a server, so the screen falls back to "None" and the gen flag.
        ServerManager.parseServerItems("no server here", new StringBuffer(), "");
        ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals("None", ((TextView) screen.findViewById(R.id.txtServerName)).getText().toString());
        assertEquals(R.drawable.gen, shadowOf(((ImageView) screen.findViewById(R.id.imgFlag)).getDrawable())
                .getCreatedFromResId());
        // With no protocol chosen yet, TCP is checked.
        assertTrue(screen.rdoTCP.isChecked());

        // Checking UDP saves the choice in AccountConfig at once, so a newly built screen restores
        // it.
        screen.rdoUDP.setChecked(true);
        assertTrue(AccountConfig.getAccountConfig().isProtocolUDP());
        ConnectActivity again = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(again.rdoUDP.isChecked() && !again.rdoTCP.isChecked());
    }

    @Test
    public void theServerListScreenSelectsAServer() {
        ServerManager.parseServerItems("us,New York 1,127.0.0.2,1\nde,Frankfurt,127.0.0.3\njp,Tokyo,127.0.0.4", new StringBuffer(), "");
        ListServerActivity screen = Robolectric.buildActivity(ListServerActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listServer);
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Tokyo", ((TextView) row.findViewById(R.id.txt_server_name)).getText().toString());
        // Tokyo's line has no fourth field, and its row shows "0%".
        assertEquals("0%", ((TextView) row.findViewById(R.id.txtServerLoad)).getText().toString());
        assertEquals(R.drawable.jp, shadowOf(row.findViewById(R.id.img_server_icon).getBackground()).getCreatedFromResId());

        // The clicked position becomes the stored server id, here "2", and the screen closes.
        list.performItemClick(row, 2, 2);
        assertEquals("Tokyo", ServerManager.getCurrServerItem().name);
        assertEquals("2", AccountConfig.getAccountConfig().getServerId());
        assertTrue(screen.isFinishing());

        // 0 stands for the system back key. Each of the three ways, back button, title bar and
        // back key, must close the screen.
        for (int way : new int[] {R.id.btnBack, R.id.llTitle, 0}) {
            ListServerActivity back = Robolectric.buildActivity(ListServerActivity.class).setup().get();
            if (way == 0)
                back.onBackPressed();
            else
                back.findViewById(way).performClick();
            assertTrue(back.isFinishing());
        }
    }

    @Test
    public void theAboutDialogShowsItsPageAndCloses() {
        AboutDialog about = new AboutDialog(Robolectric.buildActivity(Activity.class).setup().get());
        about.show();
        // Showing the dialog loads this page into its WebView, and the close button dismisses the
        // dialog.
        assertEquals("https://www.vpnservice.example",
                shadowOf((WebView) about.findViewById(R.id.wvAbout)).getLastLoadedUrl());
        about.findViewById(R.id.btnClose).performClick();
        assertFalse(about.isShowing());
    }
}
