/*
 * Feeds a list widget with rows drawn straight from the static server list in OpenVpnService, so
 * the adapter keeps no copy of its own. getView builds or reuses a row and fills in a flag, the
 * name and the load. setSelected writes the chosen index back into that same shared state.
 */
package com.evmevia.openvpn.objectclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;

// object for keeping of data to show in View
public class ServerListAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder
	{
        public View viewListItem;
        public ImageView imgServerIcon;
        public TextView txtServerName;
        public TextView txtServerLoad;
    }

	private Context mContext;
	private String mPackageName;
	
	public ServerListAdapter(Context context) {
		mContext = context;
		mPackageName = mContext.getPackageName();
	}
	
	public void setSelected(int currentServer)
	{
		OpenVpnService.mCurrentServer = currentServer;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows show before any list is parsed.
		if(OpenVpnService.mServerItems == null) {
			return 0;
		} else
			return OpenVpnService.mServerItems.size();
	}

	@Override
	public Object getItem(int position) {
		if(OpenVpnService.mServerItems != null && 0 <= position && position < OpenVpnService.mServerItems.size())
			return OpenVpnService.mServerItems.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		
        ViewHolder viewHolder = null;
        // Without a recycled row a new one is inflated; otherwise the holder stored in its tag
        // when it was created is reused.
        if(convertView == null)
        {
        	viewHolder = new ViewHolder();
        	
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.serveritem, parent, false);
            
            viewHolder.viewListItem = convertView.findViewById(R.id.view_list_item);
            viewHolder.imgServerIcon = (ImageView)  convertView.findViewById(R.id.img_server_icon);
        	viewHolder.txtServerName = (TextView)   convertView.findViewById(R.id.txt_server_name);
        	viewHolder.txtServerLoad = (TextView)   convertView.findViewById(R.id.txtServerLoad);

        	convertView.setTag(viewHolder);
        	
        }
        else
        	viewHolder = (ViewHolder)convertView.getTag();

        // The id is reset to the position every time, because a recycled row may have shown
        // another position.
        convertView.setId(position);
        // get item from data
        ServerInfoItem item = (ServerInfoItem) getItem(position);
        
    	// Clears the background left from the row's earlier use.
    	viewHolder.imgServerIcon.setBackgroundResource(0);

    	// setup flag ico in ImageView
        int nResID = mContext.getResources().getIdentifier(item.country_flag.toLowerCase(), "drawable", mPackageName);
        // getIdentifier returns 0 when no drawable has that name, so a code such as "xx" falls
        // back to the generic flag.
        if(nResID == 0) {
       		viewHolder.imgServerIcon.setBackgroundResource(R.drawable.gen);
        }
        else
        	viewHolder.imgServerIcon.setBackgroundResource(nResID);

        // setup server name in TextView
        viewHolder.txtServerName.setText(item.name);
        // setup server load in TextView
        String sLoad = item.server_load + "%";
        // The load is shown as given plus a percent sign, so "42" becomes "42%".
        viewHolder.txtServerLoad.setText(sLoad);

        return convertView;
    }
	
}
