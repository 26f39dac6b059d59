/*
 * Shows either a welcome panel or the login form, depending on the shared account config's welcome
 * flag, and runs the login off the UI thread. Pressing Next switches to the form and clears that
 * flag. Sign In disables the inputs and starts SignInTask, which calls Utils.Login_by in the
 * background and on success stores the pair as both account and VPN credentials. The activity then
 * finishes with RESULT_OK, or on failure shows the error text and re-enables the inputs. Back
 * always finishes with RESULT_CANCELED.
 */
package com.evmevia.openvpn.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.utils.AccountConfig;
import com.evmevia.openvpn.utils.CommonUtils;
import com.evmevia.openvpn.utils.Utils;

public class SignInActivity extends Activity {
	
	/**
	 * These four views are looked up in onCreate, and EnableControls and SignInTask use them
	 * afterwards, so onCreate must have run before either is used.
	 */
	EditText edUsername = null;
	EditText edPass = null;
	CheckBox chkRememberme = null;
	Button btnSignIn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
	    final AccountConfig account = AccountConfig.getAccountConfig();
	    // The welcome panel is shown when there is no account config or when its welcome flag is
	    // still set; the login form is shown only when the flag is cleared.
	    if (account != null && !account.getShowWelcome()) {
	    	FrameLayout frmWelcome = (FrameLayout)findViewById(R.id.frmWelcome);
			frmWelcome.setVisibility(View.GONE);
			LinearLayout lnLogin = (LinearLayout)findViewById(R.id.lnLogin);
			lnLogin.setVisibility(View.VISIBLE);
	    }
		else
		{
			LinearLayout lnLogin = (LinearLayout)findViewById(R.id.lnLogin);
			lnLogin.setVisibility(View.GONE);
			FrameLayout frmWelcome = (FrameLayout)findViewById(R.id.frmWelcome);
			frmWelcome.setVisibility(View.VISIBLE);
		}
		edUsername = (EditText)findViewById(R.id.edUsername);
		edPass = (EditText)findViewById(R.id.edPassword);
		chkRememberme = (CheckBox)findViewById(R.id.chkRememberme);
		// Saved credentials are put back into the fields only when the remember flag was stored by
		// an earlier successful sign-in.
		if (account.isAccountRemember()){
			edUsername.setText(account.getAccountId());
			edPass.setText(account.getAccountPassword());
			chkRememberme.setChecked(true);
		}
		
	    // LinkMovementMethod lets links inside these texts respond to taps instead of being plain
	    // text.
	    TextView txtLicense = (TextView) findViewById(R.id.txtLicense);
	    txtLicense.setMovementMethod(LinkMovementMethod.getInstance());
		
	    TextView txtRegister = (TextView) findViewById(R.id.txtRegister);
	    txtRegister.setMovementMethod(LinkMovementMethod.getInstance());	    
		
	    TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
	    txtForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());	   
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShowLoginView();
				
			}
		});
		    	    
		btnSignIn = (Button)findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Disabling first keeps a second tap from starting another task while one is
				// running; only the failure path in onPostExecute turns the controls back on.
				EnableControls(false);
				// The field texts are read here on the UI thread and the task keeps its own
				// copies, so later edits do not change the request.
				new SignInTask(edUsername.getText().toString(), edPass.getText().toString()).execute();
			}
		});
		// This runs after btnSignIn, edPass and edUsername are all assigned, because
		// EnableControls touches all three.
		EnableControls(true);
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);	
		finish();
	}
	void EnableControls(Boolean bEnable)
	{
		btnSignIn.setEnabled(bEnable);
		edPass.setEnabled(bEnable);
		edUsername.setEnabled(bEnable);
	}
	void ShowLoginView()
	{
		LinearLayout lnLogin = (LinearLayout)findViewById(R.id.lnLogin);
		lnLogin.setVisibility(View.VISIBLE);
		FrameLayout frmWelcome = (FrameLayout)findViewById(R.id.frmWelcome);
		frmWelcome.setVisibility(View.GONE);
		final AccountConfig account = AccountConfig.getAccountConfig();
		// Clearing the flag on the shared config makes onCreate open straight to the login form
		// for as long as that config keeps the value.
		account.setShowWelcome(false);
	}
	void alert(String am) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(am);
        alertDialogBuilder.setNeutralButton("OK",null);
        alertDialogBuilder.create().show();

    }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first so views get the touch, and then, on finger lift, the
		// keyboard is hidden if no view consumed the touch or if the focused view is a button.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
		    View v = getCurrentFocus();
		    if(v != null && (!ret || v instanceof Button)){
		    	CommonUtils.hideKeyboard(v);
		    }
		}
		return ret;
	}	
    private class SignInTask extends AsyncTask<Void, Integer, Long> {
    	public String mstrUsername = "";
    	public String mstrPass = ""; 
    	/**
    	 * Utils.Login_by writes its failure text into this buffer, and onPostExecute shows it in
    	 * the alert.
    	 */
    	StringBuffer strErr = new StringBuffer("");
    	public SignInTask(String strUsername, String strPass){
    		mstrUsername = strUsername;
    		mstrPass = strPass;
    	}
    	
        protected Long doInBackground(Void... params) {
            // A result of 0 means failure and 1 means success; onPostExecute branches on exactly
            // these values.
            long res = 0;
            if (Utils.Login_by(mstrUsername, mstrPass, strErr)){
            	final AccountConfig account = AccountConfig.getAccountConfig();
            	// The credentials are saved only after a successful login, and the same username
            	// and password also become the VPN credentials.
            	account.setAccountId(mstrUsername);
        		account.setAccountPassword(mstrPass);
        		account.setVPNUsername(mstrUsername);
        		account.setVPNPassword(mstrPass);
            	res = 1;
            }            
            return res;
        }

        protected void onProgressUpdate(Integer... progress) {
            
        }

        protected void onPostExecute(Long result) {        	
        	if (result == 0) {
        		alert(strErr.toString());
        		EnableControls(true);
        	}
        	else
        	{
        		AccountConfig account = AccountConfig.getAccountConfig();
        		// The checkbox is read when the task finishes, not when it starts, and
        		// EnableControls never disables it, so a change made during the request still
        		// counts.
        		account.setAccountRemember(chkRememberme.isChecked());
        		Intent intent = new Intent();
        		setResult(RESULT_OK, intent);
        		finish();
        	}
        }
    }
}
