/*
 * Persists account, server and VPN settings as key/value pairs in one private SharedPreferences
 * file, with a typed setter and getter for each key. A single shared instance is created on the
 * first call to getAccountConfig from the application context, but the public constructor can also
 * build separate instances over the same file. Each setter opens a fresh editor, writes one value
 * and commits it; each getter reads the value back, falling back to a fixed default when the key
 * was never stored.
 */
package com.evmevia.openvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmevia.openvpn.gui.App;

public class AccountConfig {
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Every instance opens this same file name, so a value written through one instance is read by
	 * any other.
	 */
	private final String CONFIG_FILE_NAME = "account_config";
	private final String Account_Id = "account_id";
	private final String Account_Password = "account_password";
	private final String Account_Remember = "account_remember";
	private final String Server_Id = "server_id";
	private final String IMSI = "IMSI";
	private final String Show_Welcome = "show_welcome";
	private final String AccPremium = "AccPremium";
	private final String vpn_username = "vpn_username";
	private final String vpn_password = "vpn_password";
    private final String protocol_udp = "protocol_udp";

	/**
	 * Opens the file in private mode; the editor created here is replaced by each setter before it
	 * writes.
	 */
	public AccountConfig(Context context) {
		mPreference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		mEditor = mPreference.edit();
	}
	
	private static AccountConfig ShareIns = null;

	/**
	 * Builds the shared instance on the first call from App.getAppContext(), then returns that
	 * same object on later calls.
	 */
	public static AccountConfig getAccountConfig() {
		if(ShareIns == null)
			ShareIns = new AccountConfig(App.getAppContext());
		return ShareIns;
	}
	
	public void setAccountId(String id) {
		// A fresh editor per write means each setter commits only its own key, and commit writes
		// before returning.
		mEditor = mPreference.edit();
		mEditor.putString(Account_Id, id);
		mEditor.commit();
	}
	
	public String getAccountId(){
		// Values are read directly from the preferences on each call, so a getter sees a setter's
		// committed value at once.
		return mPreference.getString(Account_Id, "");
	}
	
	public void setAccountPassword(String password) {
		mEditor = mPreference.edit();
		mEditor.putString(Account_Password, password);
		mEditor.commit();
	}
	
	public String getAccountPassword(){
		return mPreference.getString(Account_Password, "");
	}
	
	public void setAccountRemember(boolean remember) {
		mEditor = mPreference.edit();
		mEditor.putBoolean(Account_Remember, remember);
		mEditor.commit();
	}
	
	public boolean isAccountRemember() {
		return mPreference.getBoolean(Account_Remember, false) ;
	}
	
	public void setServerId(String id) {
		mEditor = mPreference.edit();
		mEditor.putString(Server_Id, id);
		mEditor.commit();
	}
	
	public String getServerId(){
		return mPreference.getString(Server_Id, "");
	}

    public void setIMSI(String imsi) {
        mEditor = mPreference.edit();
        mEditor.putString(IMSI, imsi);
        mEditor.commit();
    }

    public String getIMSI(){
        return mPreference.getString(IMSI, "");
    }

	public void setShowWelcome(boolean show) {
		mEditor = mPreference.edit();
		mEditor.putBoolean(Show_Welcome, show);
		mEditor.commit();
	}
	
	/**
	 * Unlike the other boolean flags, this defaults to true, so the welcome reads as shown until
	 * setShowWelcome(false) is committed.
	 */
	public boolean getShowWelcome() {
		return mPreference.getBoolean(Show_Welcome,  true) ;
	}

	public void setPremium(boolean premium) {
		mEditor = mPreference.edit();
		mEditor.putBoolean(AccPremium, premium);
		mEditor.commit();
	}

	public boolean getPremium() {
		return mPreference.getBoolean(AccPremium,  false) ;
	}

	public String getVPNUsername(){
		return mPreference.getString(vpn_username, "");
	}

	public void setVPNUsername(String username) {
		mEditor = mPreference.edit();
		mEditor.putString(vpn_username, username);
		mEditor.commit();
	}

	public String getVPNPassword(){
		return mPreference.getString(vpn_password, "");
	}

	public void setVPNPassword(String password) {
		mEditor = mPreference.edit();
		mEditor.putString(vpn_password, password);
		mEditor.commit();
	}

    public void setProtocolUDP(boolean udp) {
        mEditor = mPreference.edit();
        mEditor.putBoolean(protocol_udp, udp);
        mEditor.commit();
    }

    /**
     * Reads false until setProtocolUDP(true) has been committed.
     */
    public boolean isProtocolUDP() {
        return mPreference.getBoolean(protocol_udp, false) ;
    }
}
