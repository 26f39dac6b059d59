/*
 * Shows the server list through a ServerListAdapter and lets the user pick one server or leave the
 * screen. A tap stores the chosen server's id in AccountConfig, looking the server up in
 * OpenVpnService.mServerItems at the tapped position, and then closes the screen. The back button,
 * the title bar and the system back key all close the screen the same way, with a slide-right
 * animation.
 */
package com.evmevia.openvpn.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.objectclass.ServerListAdapter;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.utils.AccountConfig;

public class ListServerActivity extends Activity {

	private ListView lsServer;
	private ServerListAdapter mServerListAdapter;
	/**
	 * Holds -1 until a row is tapped, then that row's position.
	 */
	private int mSelectedIndexServer = -1;
	
	void updateServerId(String id)
	{
		AccountConfig cfg = AccountConfig.getAccountConfig();
		if(cfg!=null)
			cfg.setServerId(id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.listservers);
        // The screen slides in from the left, and every exit path below uses the right-side pair
        // so it leaves the opposite way.
        overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);
        lsServer = (ListView)findViewById(R.id.listServer);
        mServerListAdapter = new ServerListAdapter(this);
        lsServer.setAdapter(mServerListAdapter);
        
        lsServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mSelectedIndexServer = position;
					mServerListAdapter.setSelected(position);
					// The tapped position indexes OpenVpnService.mServerItems directly, so the
					// adapter rows must stay in the same order as that list.
					updateServerId(OpenVpnService.mServerItems.get(position).id);
					parent.setSelected(true);
					finish();
					// overridePendingTransition has to come straight after finish() to replace the
					// system's default exit animation.
					overridePendingTransition(R.anim.side_right_in, R.anim.side_right_out);
					
				}
		});
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.side_right_in, R.anim.side_right_out);
			}
		});
		
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llTitle);
		llBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.side_right_in, R.anim.side_right_out);
			}
		});
        
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.side_right_in, R.anim.side_right_out);
    }

}
