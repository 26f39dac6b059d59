package com.evmevia.openvpn.openvpn.core;

import android.content.Context;

import com.evmevia.openvpn.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN connection: the server, the credentials and the certificates, each certificate either a
 * file path or "[[INLINE]]" followed by its content. getConfigFile turns it into OpenVPN's config.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String INLINE_TAG = "[[INLINE]]";

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mTLSAuthDirection = "";
    public String mPKCS12Filename;
    public boolean mUseAuthUserPass = false;
    public String mUsername = "";
    public String mPassword = "";
    public String mIPv4Address = "";
    public String mServerAddr = "";
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** Options of the imported config that the profile has no field for, a line each. */
    public String mCustomConfigOptions = "";

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * Returns R.string.no_error_found, or the text id of the first thing that keeps OpenVPN from
     * connecting.
     */
    public int checkProfile(Context context) {
        if (mServerAddr == null || mServerAddr.isEmpty())
            return R.string.no_remote_defined;
        if (mCaFilename == null && mPKCS12Filename == null)
            return R.string.no_ca_cert_selected;
        if (mUseAuthUserPass) {
            if (mUsername == null || mUsername.isEmpty())
                return R.string.error_empty_username;
        } else if (mPKCS12Filename == null && (mClientCertFilename == null || mClientKeyFilename == null)) {
            return R.string.no_cert_key;
        }
        return R.string.no_error_found;
    }

    /**
     * The config the OpenVPN program is started with; the credentials are not in it, the service
     * hands them over the management interface when OpenVPN asks.
     */
    public String getConfigFile() {
        StringBuilder cfg = new StringBuilder();
        cfg.append("client\n");
        cfg.append("dev tun\n");
        cfg.append("remote ").append(openVpnEscape(mServerAddr)).append(' ').append(openVpnEscape(mServerPort))
                .append(mUseUdp ? " udp\n" : " tcp-client\n");
        cfg.append("nobind\n");
        if (mUseAuthUserPass)
            cfg.append("auth-user-pass\n");
        cfg.append(insertFileData("ca", mCaFilename));
        cfg.append(insertFileData("cert", mClientCertFilename));
        cfg.append(insertFileData("key", mClientKeyFilename));
        cfg.append(insertFileData("pkcs12", mPKCS12Filename));
        if (mTLSAuthFilename != null) {
            cfg.append(insertFileData("tls-auth", mTLSAuthFilename));
            if (!mTLSAuthDirection.isEmpty())
                cfg.append("key-direction ").append(mTLSAuthDirection).append('\n');
        }
        cfg.append(mCustomConfigOptions);
        cfg.append("management-client\n");
        cfg.append("management-query-passwords\n");
        cfg.append("management-hold\n");
        return cfg.toString();
    }

    static String insertFileData(String option, String data) {
        if (data == null)
            return "";
        if (data.startsWith(INLINE_TAG))
            return "<" + option + ">\n" + data.substring(INLINE_TAG.length()) + "\n</" + option + ">\n";
        return option + " " + openVpnEscape(data) + "\n";
    }

    /** Quotes an argument for OpenVPN's config and management interface when it needs it. */
    public static String openVpnEscape(String unescaped) {
        if (unescaped == null)
            return "\"\"";
        String escaped = unescaped.replace("\\", "\\\\").replace("\"", "\\\"");
        if (escaped.equals(unescaped) && !unescaped.isEmpty() && !unescaped.matches(".*[\\s#;'].*"))
            return unescaped;
        return '"' + escaped + '"';
    }
}
