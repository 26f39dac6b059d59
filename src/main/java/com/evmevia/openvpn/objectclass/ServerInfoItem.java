package com.evmevia.openvpn.objectclass;

public class ServerInfoItem {
    // server id
    public String id = "";

    // server name
    public String name = "";

    // country name
    public String name_country = "";

    // name of the country flag drawable
    public String country_flag = "gen";

    // server IP address
    public String ip = "";

    // is server online
    public String online = "0";

    // server load as persentage
    public String server_load = "0";

    // listening ports
    public String listening_ports = "0";

    // login credentials
    public String anonymous_login = "";
    public String anonymous_password = "";
    public String ipsec_key = "";       // key for IPSec connection
    public String openvpn_conf_location = "";
    /**
     * Every field starts non-null, so code that reads an item never needs a null check; pingTime
     * starts at 0 until a ping is measured.
     */
    public String openvpn_port = "53";

    public long pingTime = 0;
}
