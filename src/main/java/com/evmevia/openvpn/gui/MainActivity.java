/*
 * Runs the launch screen: it saves the IMSI, then either jumps straight to ConnectActivity or
 * shows SignInActivity for a result. After a successful sign-in, LoadingTask downloads and parses
 * the server list on a background thread and moves the circular progress view. While the welcome
 * flag in AccountConfig is set, CheckServerPingTime then times a TCP connect to each server and
 * stores the fastest one. finishLoading decides whether to move on to ConnectActivity or reveal
 * this screen's own content. The shared server list and the current-server index live as static
 * fields on OpenVpnService.
 */
package com.evmevia.openvpn.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.objectclass.ServerInfoItem;
import com.evmevia.openvpn.objectclass.ServerManager;
import com.evmevia.openvpn.openvpn.core.OpenVPN;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.utils.AccountConfig;
import com.evmevia.openvpn.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity {
	/**
	 * Set in onCreate so that code without its own Context can reach the application context.
	 */
	public static Context appContext;
    ProgressCircle progressCircle;	
    public ProgressDialog mProgressDialog = null;
	
    /**
     * Any exception from the telephony lookup, such as a missing phone-state permission, is
     * printed, and the empty string is returned in its place.
     */
    private String getImsi()
	{
		String imsi = "";
		try
		{
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(TelephonyMgr!=null)
			imsi = TelephonyMgr.getSubscriberId();
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return imsi;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
        appContext = getApplicationContext();
        AccountConfig cfg = AccountConfig.getAccountConfig();
        if(cfg!=null)
        {
        	// The IMSI is written only when none is stored, so a value saved earlier is kept.
        	if(cfg.getIMSI().isEmpty())
        		cfg.setIMSI(getImsi());
        }
        
        progressCircle = (ProgressCircle) findViewById(R.id.prgLoading);
        progressCircle.setRange(0, 100);
        progressCircle.setText(getString(R.string.loading));
        
        // In any VPN state other than START or SERVICEEND, sign-in and loading are skipped and the
        // connect screen opens at once.
        if (OpenVpnService.getVPNState()!=OpenVPN.EVPNState.START&&OpenVpnService.getVPNState()!=OpenVPN.EVPNState.SERVICEEND)
		{
			ShowConnectGUI();
			return;
		}
		
		Intent intent = new Intent(this, SignInActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent,REQUESTCODE_LOGIN_DONE);
	}
	
	static final int REQUESTCODE_PERMISSION = 0x1;
	static final int REQUESTCODE_LOGIN_DONE = 0x2;
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_LOGIN_DONE) {
			if(resultCode == RESULT_OK)
			{
	        	// Login success shows 20%, and LoadingTask then reports 50 after the download and
	        	// 100 after parsing.
	        	progressCircle.setProgress(20);
	        	new LoadingTask().execute();
			}
			else
			{
				finish();
				return;
			}
		}
	}
	
	public void setProgress(Integer val)
	{
		progressCircle.setProgress(val);
	}
	
	/**
	 * If the welcome flag is off, this moves on to the connect screen. Otherwise, or when there is
	 * no AccountConfig, it only hides the loading overlay, so the layout under it shows.
	 */
	public void finishLoading()
	{
		AccountConfig cfg = AccountConfig.getAccountConfig();
		if(cfg!=null&&!cfg.getShowWelcome())
	    {
	    	ShowConnectGUI();
	    }
	    else
	    {
			FrameLayout frmLoading = (FrameLayout) findViewById(R.id.frmLoading);
			frmLoading.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Clearing the welcome flag makes later loads take the short path in finishLoading and
	 * LoadingTask. finish() removes this activity from the back stack.
	 */
	public void ShowConnectGUI()
	{
		Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		AccountConfig cfg = AccountConfig.getAccountConfig();
		if(cfg!=null)
			cfg.setShowWelcome(false);
		finish();
	}
    
    
	/**
	 * Finds the server with the shortest connect time. The first reachable result becomes the
	 * baseline, and any later reachable server that is faster replaces it. Failures count as 0 and
	 * never replace a reachable server. If all servers fail, the last index wins. Example with
	 * times 0, 120, 80: i=0 keeps 0 at index 0, i=1 takes 120 at index 1, and i=2 takes 80 at
	 * index 2.
	 */
	private class CheckServerPingTime extends AsyncTask<Void, Integer, Long> {

    	@Override
        protected void onPreExecute()
    	{
    		super.onPreExecute();
    		showProgressBarDialog();
    	}
    	
		@Override
		protected Long doInBackground(Void... params)
		{
			if(OpenVpnService.mServerItems!=null)
			{
				if(OpenVpnService.mServerItems.size()>0)
				{
					long pingTime = 0;
					ServerInfoItem server = null;
					int indx = 0;
					for(int i=0;i<OpenVpnService.mServerItems.size();i++)
					{
						server = OpenVpnService.mServerItems.get(i);
						server.pingTime = pingServer(server.ip,22,4000);
						// i+1 makes the last server reach the dialog's max, which was set to the
						// list size.
						publishProgress(i+1);
						if(pingTime==0)
						{
							pingTime = server.pingTime;
							indx = i;
						}
						if(pingTime>0&&server.pingTime>0)
						{
							if(server.pingTime<pingTime)
							{
								pingTime=server.pingTime;
								indx = i;
							}
						}
						// The best choice so far is saved on every pass, so the current server and
						// the stored id are always those of the best result seen up to that point.
						server = OpenVpnService.mServerItems.get(indx);
						OpenVpnService.mCurrentServer = indx;
						updateServerId(server.id);
					}
					
					return 1L;
				}
			}
			
			return 0L;
		}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				mProgressDialog.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Long result)
			{
				dismissProgressBarDialog();
				finishLoading();				
			}
    	
    }
    
    /**
     * The dialog is only built for a non-empty list. doInBackground publishes progress only in
     * that case too, so onProgressUpdate never runs without a dialog.
     */
    void showProgressBarDialog()
    {
    	int cnt = 0;
    	if (OpenVpnService.mServerItems != null)
    		cnt = OpenVpnService.mServerItems.size();
    	
    	if (cnt > 0) {
	    	//init progress dialog
	    	mProgressDialog = new ProgressDialog(this);
	    	mProgressDialog.setMessage("Searching for fastest server...");
	    	mProgressDialog.setIndeterminate(false);
	    	mProgressDialog.setMax(cnt);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.show();
    	}
    }
    
    void dismissProgressBarDialog()
    {
    	// the dialog is only created when there are servers to ping
    	if (mProgressDialog != null)
    		mProgressDialog.dismiss();
    }
	
	/**
	 * Times a blocking connect through the Socket constructor, which has no timeout of its own.
	 * Any IOException yields 0.
	 */
	private long getAdvPingTime(String ip, int port)
	{
		try {
			
		    long start = System.currentTimeMillis();
		    
			Socket sock = new Socket (ip, port);
			sock.close();
			
		    long timeSpent = System.currentTimeMillis() - start;
		    Log.d("PINGTIME", Long.toString(timeSpent));
		    return timeSpent;
		    
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("PINGTIME", "error!");
		    return 0;
		}
	}
	
	/**
	 * Measures the milliseconds a TCP connect to ip:port takes, giving up after timeout ms. A
	 * failed name lookup, a refused connection or a timeout all return 0. The socket is closed in
	 * every case.
	 */
	public long pingServer(String ip,int port, int timeout)
	{
		InetAddress host = null;
		try {
			host = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			Log.d("PINGTIME", "error!");
			e.printStackTrace();
			return 0;
		}
		
		Socket sock = new Socket();
		InetSocketAddress address = new InetSocketAddress (host, port);
		long timeSpent = 0;
		
		try {
		    long start = System.currentTimeMillis();
		    sock.connect (address, timeout);
		    timeSpent = System.currentTimeMillis() - start;
		    Log.d("PINGTIME", Long.toString(timeSpent));
		    return timeSpent;
		} catch (IOException e) {
			Log.d("PINGTIME", "error!");
		} finally {
		    if (sock != null) try {
		        sock.close();
		    } catch (IOException e) {}
		}
		
		return 0;
	}
    
    /**
     * Downloads the server list for the account and parses it, passing the stored server id so the
     * parser can use it. On any failure the error text is logged and 0 is returned.
     */
    private class LoadingTask extends AsyncTask<Void, Integer, Long> {

			@Override
			protected Long doInBackground(Void... params)
			{
				long res = 0;
				StringBuffer serverlist=new StringBuffer("");
			    StringBuffer error=new StringBuffer("");
			    String serverId = "";
		        AccountConfig cfg = AccountConfig.getAccountConfig();
		        if(cfg!=null)
		        	serverId = cfg.getServerId();
			    
				if(Utils.DownloadServers(cfg.getAccountId(),serverlist,error))
			    {
					publishProgress(50);
					if(ServerManager.parseServerItems(serverlist.toString(),error,serverId)==false)
					{
						Log.e("DOWNLOAD SERVER INFO", error.toString());
					}	
					else
					{
						res = 1L;
					}
					
					publishProgress(100);
			    }
				else
					Log.e("DOWNLOAD SERVER INFO", error.toString());
				
				return res;
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				setProgress(values[0]);
			}

			/**
			 * Both branches run whether the download succeeded or not. The ping pass runs only
			 * while the welcome flag is set or no AccountConfig exists.
			 */
			@Override
			protected void onPostExecute(Long result)
			{
				AccountConfig cfg = AccountConfig.getAccountConfig();
				if(cfg!=null&&!cfg.getShowWelcome())
				{
		    		finishLoading();
				}
				else
				{
					new CheckServerPingTime().execute();
				}
			}
    	
    }
	
    void updateServerId(String id)
	{
		AccountConfig cfg = AccountConfig.getAccountConfig();
		if(cfg!=null)
			cfg.setServerId(id);
	}
}
