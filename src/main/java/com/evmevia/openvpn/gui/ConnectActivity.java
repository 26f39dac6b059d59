/*
 * Drives the VPN connect screen: a progress circle acts as the connect/disconnect toggle, a row
 * opens the server list, and radio buttons pick TCP or UDP. Connecting runs ConnectVPNTask in the
 * background, which downloads an .ovpn file for the current server, parses it into a VpnProfile,
 * saves it, asks for VPN permission, then binds to OpenVpnService, checking bCancelConnect between
 * each step. The service reports back through updateState, which maps OpenVPN states to progress
 * values and to the setUIFor* methods; those methods use mState so that repeated reports do not
 * redo the same UI change. Stopping goes through StopVPNServiceTask and updateGUI, which also
 * handles returning to MainActivity after a logout.
 */
package com.evmevia.openvpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.network.HttpApi;
import com.evmevia.openvpn.objectclass.ServerInfoItem;
import com.evmevia.openvpn.objectclass.ServerManager;
import com.evmevia.openvpn.openvpn.core.ConfigParser;
import com.evmevia.openvpn.openvpn.core.OpenVPN;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.openvpn.core.ProfileManager;
import com.evmevia.openvpn.openvpn.core.VPNLaunchHelper;
import com.evmevia.openvpn.openvpn.core.VpnProfile;
import com.evmevia.openvpn.utils.AccountConfig;
import com.evmevia.openvpn.utils.CommonUtils;
import com.evmevia.openvpn.utils.RestURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConnectActivity extends Activity implements OpenVPN.StateListener {

    /**
     * Request code that links the permission activity started in startVPN to its result in
     * onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Static and filled in by mConnection once the bind completes, so it stays null until then and
     * is reset to null when the service disconnects.
     */
    public static OpenVpnService mService = null;
    /**
     * Becomes true only after the chown command exits with status 0, so that command is not run
     * again on later connects.
     */
    private boolean mCmfixed = false;

    public ProgressCircle prgConnect = null;
    public TextView txtVpnStatus = null;
    public LinearLayout layoutSlServer = null;
    public LinearLayout layoutSlSDisable = null;
    public RadioButton rdoTCP = null;
    public RadioButton rdoUDP = null;
    public Button btnLogout = null;

    /**
     * When true, updateGUI leaves this screen for MainActivity; set by the logout button and
     * cleared by the connect toggle.
     */
    public Boolean bLogoutwhenVPNStopped = false;
    /**
     * Checked at every step of ConnectVPNTask and in updateState; once true, a connection in
     * progress is stopped instead of continued.
     */
    public boolean bCancelConnect = false;

    /**
     * Static reference to the latest created instance, assigned in onCreate.
     */
    public static Context gContextMain = null;

    /**
     * Set by SaveProfile; startVPN and startOpenVpnThread read it, so it must be set before either
     * runs.
     */
    private VpnProfile mSelectedProfile;

    //wifi manager
    private WifiManager mWifiManager = null;

    //state of UI
    enum EState
    {
        DISCONNECT,
        CONNECTING,
        CONNECTED
    };

    /**
     * Guards the setUIFor* methods: each one does its work only when the state differs from its
     * target.
     */
    EState mState = EState.DISCONNECT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connect);

        overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);

        // Assigned before any UI setup so other code can reach this activity as soon as it exists.
        gContextMain = this;
        
        //wifi manager
        
        mWifiManager = (WifiManager) App.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        //prepare ui
        txtVpnStatus = (TextView) findViewById(R.id.txtVpnStatus);
        txtVpnStatus.setText("");

        prgConnect = (ProgressCircle) findViewById(R.id.prgConnect);
        // Progress values used on this screen run from 0 (disconnected) to 100 (connected), with
        // the background steps filling the range between.
        prgConnect.setRange(0, 100);
        prgConnect.setProgress(0);
        
        //display the current server item
        
        setCurrServerToLayer();

        //set event handling for servers slection
        
        layoutSlServer = (LinearLayout) findViewById(R.id.layoutSelectServer);
        layoutSlServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowListServers();
            }
        });
        
        //overlay that disables the server selection
        
        layoutSlSDisable = (LinearLayout) findViewById(R.id.llayoutDisable);


        //set event handing for tcp_udp protocol buttons

        rdoTCP = (RadioButton) findViewById(R.id.rdoTCP);
        // TCP and UDP are treated as a pair, so only TCP has a listener: checking TCP stores UDP
        // as off, and selecting UDP unchecks TCP, which stores UDP as on.
        rdoTCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { //udp disable
                    AccountConfig.getAccountConfig().setProtocolUDP(false);

                } else {  //udp enable
                    AccountConfig.getAccountConfig().setProtocolUDP(true);
                }
            }
        });

        rdoUDP = (RadioButton) findViewById(R.id.rdoUDP);

        // Restores the saved choice; unchecking TCP here fires the listener above, which writes
        // the same UDP value back.
        if (AccountConfig.getAccountConfig().isProtocolUDP()) {
            rdoTCP.setChecked(false);
            rdoUDP.setChecked(true);
        }

        //btn logout

        btnLogout = (Button) findViewById(R.id.btnLogout);
        // Logout stops the VPN like the toggle does, but with bLogoutwhenVPNStopped set, so
        // StopVPNServiceTask's updateGUI call then opens MainActivity and finishes this screen.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCancelConnect = true;
                bLogoutwhenVPNStopped = true;
                (new StopVPNServiceTask()).execute();

                prgConnect.stopAnimation();
            }
        });

        //key connect on click
        prgConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mbChecked means a connection exists or is in progress: when false the tap starts
                // ConnectVPNTask and disables the circle until updateState enables it, when true
                // it stops the VPN without logging out.
                if (!prgConnect.mbChecked) {
                    bCancelConnect = false;
                    bLogoutwhenVPNStopped = false;

                    setUIForStartConnectVPN();
                    (new ConnectVPNTask()).execute();

                    prgConnect.startAnimation();
                    prgConnect.setEnabled(false);
                } else {
                    bLogoutwhenVPNStopped = false;
                    bCancelConnect = true;
                    (new StopVPNServiceTask()).execute();
                    prgConnect.stopAnimation();
                }
            }
        });

        // Restores the screen when the service is already running: CONNECTED shows the connected
        // UI, SERVICEEND or START leaves the disconnected UI, and any other state is taken as a
        // connection in progress; in both running cases it rebinds to receive state updates.
        if (OpenVpnService.getVPNState() == OpenVPN.EVPNState.CONNECTED) {
            setCurrServerToLayer();
            setUIForVPNConnected();
            startVPNService();
        }
        else if (OpenVpnService.getVPNState() == OpenVPN.EVPNState.SERVICEEND
                || OpenVpnService.getVPNState() == OpenVPN.EVPNState.START) {
            //no running connection to restore
        } else {
            setCurrServerToLayer();
            setUIForVPNConnecting();
            startVPNService();
        }
    }
    
    /**
     * First UI step of a user-started connect: locks server selection, shows the setup text and
     * moves mState to CONNECTING, but only from DISCONNECT.
     */
    public void setUIForStartConnectVPN()
    {
        if ( mState == EState.DISCONNECT ){
            layoutSlServer.setEnabled(false);

            layoutSlSDisable.setVisibility(View.VISIBLE);

            txtVpnStatus.setVisibility(View.VISIBLE);
            txtVpnStatus.setText(R.string.setup);

            mState = EState.CONNECTING;
        }
    }

    /**
     * No-op when mState is already CONNECTING, which is why updateState resets mState to
     * DISCONNECT before calling this after a drop.
     */
    public void setUIForVPNConnecting()
    {
        if (mState != EState.CONNECTING){
            txtVpnStatus.setVisibility(View.VISIBLE);

            prgConnect.setText(R.string.connecting);
            prgConnect.mbChecked = true;
            prgConnect.setEnabled(false);

            prgConnect.setBitmap(null);
            prgConnect.setProgress(50);

            // Starts the animation only if not already running, so repeated connecting reports do
            // not restart it.
            if (prgConnect.isAnimation() == false)
                prgConnect.startAnimation();

            layoutSlServer.setEnabled(false);
            layoutSlSDisable.setVisibility(View.VISIBLE);

            mState = EState.CONNECTING;
        }
    }

    /**
     * Sets the circle to 100, marks it checked and shows the check bitmap; because mState becomes
     * CONNECTED, further CONNECTED reports change nothing.
     */
    public void setUIForVPNConnected()
    {
        if ( mState != EState.CONNECTED )
        {
            layoutSlServer.setEnabled(false);
            layoutSlSDisable.setVisibility(View.VISIBLE);

            txtVpnStatus.setVisibility(View.GONE);

            mState = EState.CONNECTED;

            prgConnect.setProgress(100);
            prgConnect.mbChecked = true;
            prgConnect.setText(R.string.connected);

            // Decoded on every switch into the connected state; the setBitmap(null) calls in the
            // other states clear it again.
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check);
            prgConnect.setBitmap(originalBitmap);

            prgConnect.setEnabled(true);
        }
    }

    /**
     * Unlike the other setUIFor* methods this has no mState guard and always fully resets the
     * screen, also clearing bCancelConnect so the next connect is not cancelled by an old request.
     */
    public void setUIForStopVPN()
    {
        bCancelConnect = false;

        prgConnect.setText(R.string.connect);

        layoutSlServer.setEnabled(true);
        layoutSlSDisable.setVisibility(View.GONE);

        mState = EState.DISCONNECT;

        prgConnect.setProgress(0);
        prgConnect.mbChecked = false;

        if (prgConnect.isAnimation())
            prgConnect.stopAnimation();

        prgConnect.setBitmap(null);
        prgConnect.setEnabled(true);
    }

    /**
     * Refreshes the server row from ServerManager's current item, falling back to a generic flag
     * and "None" when no server is chosen; onResume calls it so a choice made in
     * ListServerActivity shows on return.
     */
    public void setCurrServerToLayer()
    {
        LinearLayout layoutselect = (LinearLayout) findViewById(R.id.layoutSelectServer);
        ServerInfoItem currItem = ServerManager.getCurrServerItem();

        ImageView imgFlag = (ImageView)findViewById(R.id.imgFlag);

        TextView txtServerName = (TextView)findViewById(R.id.txtServerName);
        TextView txtCountry = (TextView)findViewById(R.id.txtCountry);

        if (currItem != null){
            imgFlag.setImageResource(ServerManager.GetCurrFlag(getApplicationContext()));
            txtServerName.setText(currItem.name);
            txtCountry.setText(currItem.ip);
        }
        else {
            imgFlag.setImageResource(R.drawable.gen);
            txtServerName.setText("None");
            txtCountry.setText("");
        }
    }

    public void ShowListServers(){
        Intent intent = new Intent(ConnectActivity.this, ListServerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setCurrServerToLayer();
    }

    /**
     * Returns null when reading or parsing the file fails, so callers get either a full profile or
     * null.
     */
    private VpnProfile buildVPNProfile(String filename){
        VpnProfile newVPNProfile = null;
        try {
            File conf = new File(filename);
            FileInputStream fs = new FileInputStream(conf);

            ConfigParser cp = new ConfigParser();
            try {
                cp.parseConfig(new InputStreamReader(fs));
            } finally {
                fs.close();
            }

            newVPNProfile = cp.convertProfile();

            // Each file reference in the parsed profile is passed through CommonUtils.embedFile;
            // the PKCS12 one passes an extra true flag.
            newVPNProfile.mCaFilename = CommonUtils.embedFile(newVPNProfile.mCaFilename);
            newVPNProfile.mClientCertFilename = CommonUtils.embedFile(newVPNProfile.mClientCertFilename);
            newVPNProfile.mClientKeyFilename = CommonUtils.embedFile(newVPNProfile.mClientKeyFilename);
            newVPNProfile.mTLSAuthFilename = CommonUtils.embedFile(newVPNProfile.mTLSAuthFilename);
            newVPNProfile.mPKCS12Filename = CommonUtils.embedFile(newVPNProfile.mPKCS12Filename, true);

            // With a current server, the stored VPN credentials and that server's ip and name
            // replace whatever the downloaded config held; without one, the config values are
            // kept.
            if ( ServerManager.getCurrServerItem() != null ) {
                AccountConfig accountConfig = new AccountConfig(getApplicationContext());

                String vpnUsername = accountConfig.getVPNUsername();
                String vpnPassword = accountConfig.getVPNPassword();

                newVPNProfile.mUsername = vpnUsername;
                newVPNProfile.mPassword = vpnPassword;

                newVPNProfile.mIPv4Address = ServerManager.getCurrServerItem().ip;
                newVPNProfile.mServerAddr = ServerManager.getCurrServerItem().ip;
                newVPNProfile.mServerName = ServerManager.getCurrServerItem().name;
            }

            return newVPNProfile;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigParser.ConfigParseError configParseError) {
            configParseError.printStackTrace();
        }
        return null;
    }

    /**
     * Order matters: the unique name is set before the profile is added, and the single profile is
     * written before the profile list that refers to it.
     */
    private void SaveProfile(VpnProfile selectedProfile)
    {
        ProfileManager pm = ProfileManager.getInstance(this);
        CommonUtils.setUniqueProfileName(this, pm, selectedProfile);
        pm.addProfile(selectedProfile);
        pm.saveProfile(this, selectedProfile);
        pm.saveProfileList(this);
        mSelectedProfile = selectedProfile;
    }

    /**
     * Shows the config error resource from checkProfile; pressing OK stops the service in the
     * background and resets the UI at once.
     */
    private void showConfigErrorDialog(int error)
    {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.config_error_found);
        d.setMessage(error);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                (new StopVPNServiceTask()).execute();
                setUIForStopVPN();

            }
        });
        d.show();
    }

    /**
     * Bound in startVPNService and unbound in onDestroy; a service disconnect resets the screen to
     * the disconnected state.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            mService = ((OpenVpnService.LocalBinder) binder)
                    .getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;

            setUIForStopVPN();
        }
    };

    /**
     * Runs the command through su and waits for it to finish; a non-zero exit status or an
     * exception leaves mCmfixed unchanged.
     */
    private void execeuteSUcmd(String cmd)
    {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
        Process process;
        try {
            process = pb.start();
            int ret = process.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs mSelectedProfile set by SaveProfile; a profile error shows the config dialog and stops
     * here.
     */
    public void startVPN() {
        int error = mSelectedProfile.checkProfile(this);
        if (error != R.string.no_error_found) {
            // Called from ConnectVPNTask's background thread: the dialog is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfigErrorDialog(error);
                }
            });
            return;
        }
        // VpnService.prepare returns null when this app already holds VPN permission; the intent
        // stored in OpenVpnService.VpnServiceIt is then used instead.
        Intent intent = VpnService.prepare(App.getAppContext());
        if (intent == null)
            intent = OpenVpnService.VpnServiceIt;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadtunmodule = prefs.getBoolean("loadTunModule", false);

        // Both su commands run only when enabled in the default shared preferences, and the chown
        // only until it has succeeded once.
        if (loadtunmodule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (usecm9fix && !mCmfixed)
            execeuteSUcmd("chown system /dev/tun");

        // With an intent, the permission activity is launched and its result arrives in
        // onActivityResult; with none, onActivityResult is called directly as if the user had
        // approved.
        if (intent != null) {
            OpenVPN.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password,
                    OpenVPN.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // ask the user for VPN permission
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
                // Stored only after startActivityForResult did not throw, so a missing activity
                // leaves the previous stored intent in place.
                OpenVpnService.VpnServiceIt = intent;
            } catch (ActivityNotFoundException ane) {
                OpenVPN.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an approved START_VPN_PROFILE result launches OpenVPN, on its own thread; a cancel
        // request made meanwhile means nothing is launched.
        if(requestCode==START_VPN_PROFILE)
        {
            if (resultCode == Activity.RESULT_OK) {
                if (bCancelConnect) {
                    //the VPN cannot be stopped at this stage
                } else {
                    new startOpenVpnThread().start();
                }
            }
        }
    }

    @Override
    public void updateState(final String state, String logMessage, final int localizedResId, final OpenVPN.ConnectionStatus level) {
        // State reports may come from other threads, so all UI work is posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String statusText = getString(localizedResId);
                // BYTECOUNT and NOPROCESS clear the status text; an unknown state gets its raw
                // name appended, e.g. the unknown-state text followed by ": WAIT".
                if ( (state.equals("BYTECOUNT")) || (state.equals("NOPROCESS")) )
                    statusText = "";
                else {
                    if (  localizedResId == R.string.state_unknow)
                        statusText += ": "+state;
                }

                // Any state report re-enables the circle that the connect click disabled.
                ConnectActivity.this.prgConnect.setEnabled(true);
                ConnectActivity.this.txtVpnStatus.setText(statusText);

                // Each handshake step moves the circle forward: CONNECTING or RECONNECTING 50,
                // TCP_CONNECT or RESOLVE 60, AUTH 70, GET_CONFIG 80, ASSIGN_IP 90, and
                // LEVEL_CONNECTED later sets 100.
                if ((state.equals("CONNECTING")) || (state.equals("RECONNECTING")) ){
                    setProgressBarPos(50);
                }
                if ((state.equals("TCP_CONNECT")) || (state.equals("RESOLVE")) ) {
                    setProgressBarPos(60);
                }
                if ((state.equals("AUTH"))) {
                    setProgressBarPos(70);
                }
                if ((state.equals("GET_CONFIG"))) {
                    setProgressBarPos(80);
                }
                if ((state.equals("ASSIGN_IP"))) {
                    setProgressBarPos(90);
                }
                // NOPROCESS means no OpenVPN process is running, so the circle drops to 0 and the
                // service is told to quit.
                if (state.equals("NOPROCESS")) {
                    setProgressBarPos(0);

                    //stop vpn service
                    stopVPNService();
                }

                // The level decides the screen state, while the state string above only sets text
                // and progress.
                switch (level){
                    case LEVEL_CONNECTED:
                        setUIForVPNConnected();

                        break;
                    case LEVEL_AUTH_FAILED:
                        //stop vpn service
                        (new StopVPNServiceTask()).execute();

                        break;
                    // A drop the user asked for resets the screen; any other drop resets mState
                    // first so setUIForVPNConnecting shows the reconnecting UI.
                    case LEVEL_NOTCONNECTED:
                        if (bCancelConnect) {
                            setUIForStopVPN();
                        } else  {
                            mState = EState.DISCONNECT;
                            setUIForVPNConnecting();
                        }

                        break;
                    case LEVEL_CONNECTING_SERVER_REPLIED:
                    case LEVEL_WAITING_FOR_USER_INPUT:
                    case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:{
                        // Leaving CONNECTED for a connecting level needs mState reset, otherwise
                        // setUIForVPNConnecting would still redraw; from CONNECTING the call does
                        // nothing.
                        if (mState == EState.CONNECTED)
                            mState = EState.DISCONNECT;

                        setUIForVPNConnecting();

                        break;
                    }
                    // Last case in the switch, so no break is needed.
                    case LEVEL_SERVICEEND: {
                    	setUIForStopVPN();
					}
                }

                // Run after the switch so a logout request or an ended service is handled on every
                // report.
                updateGUI();

                // A pending cancel asks the service to quit on every report until setUIForStopVPN
                // clears the flag.
                if (bCancelConnect){
                    //stop vpn service
                    stopVPNService();
                }
            }
        });
    }

    public void setProgressBarPos(int pos){
        prgConnect.setProgress(pos);
    }

    /**
     * Registers this activity for state reports before binding, so reports sent while the bind is
     * set up still reach updateState.
     */
    public void startVPNService()
    {
        OpenVPN.addStateListener(ConnectActivity.this);

        //link vpn service to update status
        Intent startVPN = new Intent(ConnectActivity.this, OpenVpnService.class);
        startVPN.setAction(OpenVpnService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(startVPN, mConnection, Context.BIND_AUTO_CREATE);

        //Disconnect
        if (getIntent() != null
                && "com.evmevia.openvpn.DISCONNECT_VPN".equals(getIntent()
                .getAction())) {
        }

        // Clears the launch intent so the action check above does not see it again on a later
        // call.
        setIntent(null);
    }

    /**
     * Marks the connected profile as disconnected first, then asks the service to quit only when
     * both the static binder and its service exist.
     */
    public void stopVPNService()
    {
        ProfileManager.setConntectedVpnProfileDisconnected(this);

        //guard against a missing binder
        OpenVpnService.LocalBinder binder = OpenVpnService.GetLocalBinder();
        if (binder != null && binder.getService() != null )
            binder.getService().quit();
    }

    /**
     * Called after a stop and after each state report; the logout branch leaves this screen
     * whatever the VPN state is.
     */
    public void updateGUI()
    {
        if (OpenVpnService.GetLocalBinder() != null && OpenVpnService.getVPNState() == OpenVPN.EVPNState.SERVICEEND) {
            setUIForStopVPN();
        }
        if (bLogoutwhenVPNStopped){
            // Cleared so that the reports still arriving before onDestroy open no second screen.
            bLogoutwhenVPNStopped = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            startActivity(intent);
            this.finish();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped in a try because unbindService throws when the connection was never bound,
            // e.g. when the activity is closed before any connect.
            OpenVPN.removeStateListener(ConnectActivity.this);
            if (mConnection!=null)
                unbindService(mConnection);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Keeps VPNLaunchHelper.startOpenVpn off the UI thread; it uses the profile saved by
     * SaveProfile.
     */
    private class startOpenVpnThread extends Thread
    {
        @Override
        public void run()
        {
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
        }
    }

    /**
     * Asks the service to quit off the UI thread, then refreshes the screen on the UI thread in
     * onPostExecute.
     */
    private class StopVPNServiceTask extends AsyncTask<Void, Integer, Long>
    {
        @Override
        protected Long doInBackground(Void... voids) {
            stopVPNService();

            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);

            updateGUI();
        }
    }

    /**
     * Runs the whole connect sequence off the UI thread, publishing 10, 20, 30 and 35 after
     * download, parse, save and permission check; its result is 1 for success and 0 for failure or
     * cancel.
     */
    private class ConnectVPNTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
            boolean IsSuccess = false;

            if ( !bCancelConnect ) {
                ///get download url
                String url = "";

                // The downloaded config is always written to the same file in the app directory,
                // replacing the previous one.
                String profileFullPath = CommonUtils.getMyAppDir(ConnectActivity.this) + "evmevia.profile";
                String extensionDownName = RestURL.Request_Download_VPNInfo_Url_suffix;

                ServerInfoItem currSvIt = ServerManager.getCurrServerItem();
                if (currSvIt != null) {

                    // The default suffix comes from RestURL; TCP swaps in "_tcp.ovpn".
                    if (rdoTCP.isChecked())
                        extensionDownName = "_tcp.ovpn";

                    // The file name joins the server's country name, a dash, its name and the
                    // suffix, with spaces then encoded, e.g. "United States", "NY 1" and TCP give
                    // "United%20States-NY%201_tcp.ovpn".
                    url = RestURL.Request_Download_VPNInfo_Url+currSvIt.name_country+"-"+currSvIt.name+extensionDownName;
                    url = url.replace(" ", "%20");

                    // Each later step runs only if no cancel arrived meanwhile, so a stop or
                    // logout during download or setup ends the chain at the next check.
                    if ( HttpApi.downloadFileByPost(url, null, profileFullPath, null)) {
                        publishProgress(10);
                        if ( !bCancelConnect ) {
                            VpnProfile newProfile = buildVPNProfile(profileFullPath);
                            publishProgress(20);

                            if ( !bCancelConnect && newProfile != null ) {
                                SaveProfile(newProfile);
                                publishProgress(30);

                                if (!bCancelConnect) {
                                    //VPN permission and profile check
                                    startVPN();
                                    publishProgress(35);

                                    if (!bCancelConnect) {
                                        //connection
                                        startVPNService();

                                        // A cancel that arrives while binding is undone at once
                                        // and counted as failure.
                                        if ( bCancelConnect ) { //cancelled meanwhile: stop the service again
                                            stopVPNService();

                                            IsSuccess = false;
                                        }
                                        else {
                                            IsSuccess = true;
                                        }
                                    } else {
                                        IsSuccess = false;
                                    }
                                } else {
                                    IsSuccess = false;
                                }
                            } else {
                                IsSuccess = false;
                            }
                        } else {
                            IsSuccess = false;
                        }
                    } else {
                        IsSuccess = false;
                    }
                } else {
                    // No current server skips every step and counts as failure, so onPostExecute
                    // resets the screen.
                    IsSuccess = false;
                }
            }

            // Converted to 1 or 0 because the task's result type is Long.
            return IsSuccess ? 1L : 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressBarPos(values[0]);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            //after do in background
            if (aLong == 0) {
                // Failure or cancel asks the service to quit and resets the screen; success leaves
                // progress at 40 until state reports take over from 50.
                stopVPNService();

                setUIForStopVPN();
            }
            else {
                setProgressBarPos(40);
            }
        }
    }

    /**
     * Closes this screen directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
