/*
 * Maps country codes to flag drawables and rebuilds the shared server list in OpenVpnService from
 * plain text. parseServerItems replaces OpenVpnService.mServerItems and sets mCurrentServer.
 * getCurrServerItem reads back the entry at that index, and GetCurrFlag turns its country code
 * into a drawable through GetFlag.
 */
package com.evmevia.openvpn.objectclass;

import android.content.Context;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;

import java.util.ArrayList;

public class ServerManager {
    public static Integer GetFlag(String sCountry)
    {
        // The code is lowercased first, so "DE" and "de" match the same flag.
        String oneCountry = sCountry.toLowerCase();
        if (oneCountry.equals("at"))
            return R.drawable.at;
        if (oneCountry.equals("au"))
            return R.drawable.au;
        if (oneCountry.equals("be"))
            return R.drawable.be;
        if (oneCountry.equals("bg"))
            return R.drawable.bg;
        if (oneCountry.equals("ca"))
            return R.drawable.ca;
        if (oneCountry.equals("ch"))
            return R.drawable.ch;
        if (oneCountry.equals("cl"))
            return R.drawable.cl;
        if (oneCountry.equals("cz"))
            return R.drawable.cz;
        if (oneCountry.equals("de"))
            return R.drawable.de;
        if (oneCountry.equals("dk"))
            return R.drawable.dk;
        if (oneCountry.equals("ee"))
            return R.drawable.ee;
        if (oneCountry.equals("es"))
            return R.drawable.es;
        if (oneCountry.equals("fi"))
            return R.drawable.fi;
        if (oneCountry.equals("fr"))
            return R.drawable.fr;
        if (oneCountry.equals("ge"))
            return R.drawable.ge;
        if (oneCountry.equals("hk"))
            return R.drawable.hk;
        if (oneCountry.equals("hu"))
            return R.drawable.hu;
        if (oneCountry.equals("ie"))
            return R.drawable.ie;
        if (oneCountry.equals("il"))
            return R.drawable.il;
        if (oneCountry.equals("im"))
            return R.drawable.im;
        if (oneCountry.equals("in"))
            return R.drawable.in;
        if (oneCountry.equals("is"))
            return R.drawable.is;
        if (oneCountry.equals("it"))
            return R.drawable.it;
        if (oneCountry.equals("jp"))
            return R.drawable.jp;
        if (oneCountry.equals("kr"))
            return R.drawable.kr;
        if (oneCountry.equals("la"))
            return R.drawable.la;
        if (oneCountry.equals("lt"))
            return R.drawable.lt;
        if (oneCountry.equals("lu"))
            return R.drawable.lu;
        if (oneCountry.equals("lv"))
            return R.drawable.lv;
        if (oneCountry.equals("mx"))
            return R.drawable.mx;
        if (oneCountry.equals("my"))
            return R.drawable.my;
        if (oneCountry.equals("nl"))
            return R.drawable.nl;
        if (oneCountry.equals("no"))
            return R.drawable.no;
        if (oneCountry.equals("nz"))
            return R.drawable.nz;
        if (oneCountry.equals("pa"))
            return R.drawable.pa;
        if (oneCountry.equals("pl"))
            return R.drawable.pl;
        if (oneCountry.equals("pt"))
            return R.drawable.pt;
        if (oneCountry.equals("ro"))
            return R.drawable.ro;
        if (oneCountry.equals("ru"))
            return R.drawable.ru;
        if (oneCountry.equals("se"))
            return R.drawable.se;
        if (oneCountry.equals("sg"))
            return R.drawable.sg;
        if (oneCountry.equals("tr"))
            return R.drawable.tr;
        if (oneCountry.equals("tw"))
            return R.drawable.tw;
        if (oneCountry.equals("ua"))
            return R.drawable.ua;
        if (oneCountry.equals("uk"))
            return R.drawable.uk;
        if (oneCountry.equals("us"))
            return R.drawable.us;
        if (oneCountry.equals("za"))
            return R.drawable.za;
        // Any code not listed, an empty string included, gets the generic flag.
        return R.drawable.gen;
    }

    public static ServerInfoItem getCurrServerItem() {
    	// The index is checked against the live list, so a stale or negative index yields null
    	// instead of throwing.
    	if(OpenVpnService.mCurrentServer >= 0 && OpenVpnService.mCurrentServer < OpenVpnService.mServerItems.size())
    		return OpenVpnService.mServerItems.get(OpenVpnService.mCurrentServer);

    	return null;
    }
  
    public static Integer GetCurrFlag(Context context)
    {
    	ServerInfoItem serverItem = getCurrServerItem();
        if(serverItem == null) return R.drawable.gen;
        
        String oneCountry = serverItem.country_flag;
        return GetFlag(oneCountry);
    }
    
    /**
     * Each line of sServerList is "country,name,ip[,online]"; lines with fewer than three fields
     * are skipped. Returns false only for empty input and leaves the current list untouched then.
     */
    public static boolean parseServerItems(String sServerList, StringBuffer sb, String selected_id)
	{
		// Empty input returns before the shared list is touched, so the previous servers and
		// selection stay in place.
		if(sServerList.isEmpty())
			return false;
		
		// The old list object is emptied before it is replaced, so code still holding that
		// reference sees no servers.
		if(OpenVpnService.mServerItems != null)
			OpenVpnService.mServerItems.clear();
		
		OpenVpnService.mServerItems = new ArrayList<ServerInfoItem>(0);
		String[] strings = sServerList.split("\n");

		int nIndex = 0;
		// nSelected stays 0, the first server, when selected_id matches nothing.
		int nSelected = 0;
		for(String sOneLine:strings) 
		{
			ServerInfoItem newItem = new ServerInfoItem();
			String[] sOneServer = sOneLine.split(",");
			if(sOneServer.length >= 3) {
				newItem.id = String.valueOf(nIndex);
				newItem.name = sOneServer[1];
				newItem.name_country = sOneServer[0];
				newItem.country_flag = sOneServer[0].toLowerCase();
				newItem.ip = sOneServer[2];
				if(sOneServer.length >= 4)
					newItem.online = sOneServer[3];
				OpenVpnService.mServerItems.add(newItem);
				
				// A selected_id of "1" would then select that US entry.
				if(!selected_id.isEmpty() && selected_id.equals(newItem.id))
					nSelected = nIndex;
				
				++nIndex;
			}
		}
		
		// If no line had three fields the list stays empty and mCurrentServer keeps its old value,
		// which getCurrServerItem's bounds check turns into null.
		if(OpenVpnService.mServerItems.size() > 0)
			OpenVpnService.mCurrentServer = nSelected;
		
		return true;
	}
}
