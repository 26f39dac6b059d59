/*
 * Holds the provider server endpoints. Each server URL appends a path to one base URL, which is
 * read from a system property with a built-in default.
 */
package com.evmevia.openvpn.utils;

public class RestURL {
    // The system property evmevia.server.url points the app at another provider server.
    public static final String Request_Server_Url =System.getProperty("evmevia.server.url", "http://profiles.example/");
    /**
     * Derived URLs are computed once at class initialization, so later changes to the property
     * leave them unchanged.
     */
    public static final String Request_Download_VPNInfo_Url =Request_Server_Url+"ovpnprofiles/";

    public static final String Request_WhatIsMyIpAddr_Url = "http://whatismyipaddress.com/";

    public static final String Request_ServerInfo_Url = Request_Server_Url+"user.php?username=";
    public static final String Request_Auth_Url = Request_Server_Url+"checkauth.php?username=";

    public static String Request_Download_VPNInfo_Url_suffix="_udp.ovpn";
    public static final String XmlTag_ServerInfo="ServerInfo";

    public static final String about_url = "https://www.tunnelapp.example";
    
}
