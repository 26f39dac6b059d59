/*
 * Turns an OpenVPN config's text into a VpnProfile in two calls that must come in this order.
 * parseConfig splits each line with parseLine and groups the argument lists by option name,
 * keeping the order in which names first appear and every repeat of a name. convertProfile then
 * takes the last instance of each option the profile has a field for, and writes every other
 * option back out as config text into the profile's custom options. Inline blocks travel as a
 * single argument prefixed with VpnProfile.INLINE_TAG, and VpnProfile.insertFileData rebuilds them
 * as blocks.
 */
package com.evmevia.openvpn.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads an OpenVPN config (.ovpn): one option a line, arguments split at white space unless
 * quoted, '#' and ';' start comments, and <ca>...</ca> style blocks keep their content inline.
 */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    /** Options that convertProfile takes into the profile's own fields. */
    private static final HashSet<String> PROFILE_OPTIONS = new HashSet<String>(Arrays.asList(
            "client", "dev", "remote", "port", "proto", "nobind", "ca", "cert", "key", "pkcs12",
            "tls-auth", "key-direction", "auth-user-pass", "management", "management-client",
            "management-query-passwords", "management-hold"));

    /**
     * Each name maps to all its instances in file order, and each instance holds the name at index
     * 0 with its arguments after it.
     */
    private final LinkedHashMap<String, Vector<Vector<String>>> options = new LinkedHashMap<String, Vector<Vector<String>>>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            Vector<String> args = parseLine(line);
            if (args.isEmpty())
                continue;
            String name = args.get(0);
            // An opening tag such as "<ca>" (but not "</ca>") replaces the line with the bare name
            // and the block's content, e.g. ["ca", INLINE_TAG + "l1\nl2\n"].
            if (name.startsWith("<") && name.endsWith(">") && !name.startsWith("</")) {
                name = name.substring(1, name.length() - 1);
                args.clear();
                args.add(name);
                args.add(readInlineBlock(br, name));
            }
            if (!options.containsKey(name))
                options.put(name, new Vector<Vector<String>>());
            options.get(name).add(args);
        }
    }

    private String readInlineBlock(BufferedReader br, String name) throws IOException, ConfigParseError {
        StringBuilder content = new StringBuilder();
        String end = "</" + name + ">";
        String line;
        while ((line = br.readLine()) != null) {
            // The closing tag is matched after trimming, so indentation around it is accepted.
            // Each content line gets a trailing newline.
            if (line.trim().equals(end))
                return VpnProfile.INLINE_TAG + content;
            content.append(line).append('\n');
        }
        // Input that ends inside a block fails the whole parse.
        throw new ConfigParseError("No closing " + end + " found");
    }

    /**
     * arg is null between arguments, and quote holds the open quote character or 0. Example:
     * `remote "my host" 1194 # x` gives [remote, my host, 1194]. A '#' or ';' ends the line only
     * where an argument would start, so `a#b` stays one argument.
     */
    private static Vector<String> parseLine(String line) throws ConfigParseError {
        Vector<String> args = new Vector<String>();
        StringBuilder arg = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, white space and comment characters are plain text. A backslash
            // escapes the next character only inside double quotes.
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else if (c == '\\' && quote == '"' && i + 1 < line.length())
                    arg.append(line.charAt(++i));
                else
                    arg.append(c);
            } else if (Character.isWhitespace(c)) {
                if (arg != null)
                    args.add(arg.toString());
                arg = null;
            } else if ((c == '#' || c == ';') && arg == null) {
                break;
            } else {
                if (arg == null)
                    arg = new StringBuilder();
                // A quote can open in the middle of an argument, so ab"c d" yields "abc d", and ""
                // yields an empty argument.
                if (c == '"' || c == '\'')
                    quote = c;
                else if (c == '\\' && i + 1 < line.length())
                    arg.append(line.charAt(++i));
                else
                    arg.append(c);
            }
        }
        if (quote != 0)
            throw new ConfigParseError("Unterminated quote in: " + line);
        if (arg != null)
            args.add(arg.toString());
        return args;
    }

    /** The last given instance of an option, checked to have between min and max arguments. */
    private Vector<String> getOption(String name, int minArgs, int maxArgs) throws ConfigParseError {
        Vector<Vector<String>> all = options.get(name);
        if (all == null)
            return null;
        // The last instance wins. The size counts the name too, hence the +1: "remote h 1194 udp"
        // has size 4, which fits 1 to 3 arguments.
        Vector<String> option = all.lastElement();
        if (option.size() < minArgs + 1 || option.size() > maxArgs + 1)
            throw new ConfigParseError("Option " + name + " has a wrong number of arguments");
        return option;
    }

    private static boolean isUdpProto(String proto) throws ConfigParseError {
        if (proto.equals("udp") || proto.equals("udp6"))
            return true;
        if (proto.equals("tcp") || proto.equals("tcp-client") || proto.equals("tcp6-client"))
            return false;
        throw new ConfigParseError("Unsupported protocol " + proto);
    }

    /**
     * Takes the first argument, a path or an inline block. An optional second argument is accepted
     * but not used.
     */
    private String getFile(String name) throws ConfigParseError {
        Vector<String> option = getOption(name, 1, 2);
        return option == null ? null : option.get(1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile np = new VpnProfile("converted Profile");

        Vector<String> remote = getOption("remote", 1, 3);
        if (remote == null)
            throw new ConfigParseError("No remote server given");
        np.mServerAddr = remote.get(1);

        Vector<String> port = getOption("port", 1, 1);
        if (port != null)
            np.mServerPort = port.get(1);
        // The port and protocol written on the remote line are applied after the separate port and
        // proto options, so `remote h 443 tcp` overrides `port 1194` and `proto udp`.
        if (remote.size() > 2)
            np.mServerPort = remote.get(2);

        Vector<String> proto = getOption("proto", 1, 1);
        if (proto != null)
            np.mUseUdp = isUdpProto(proto.get(1));
        if (remote.size() > 3)
            np.mUseUdp = isUdpProto(remote.get(3));

        np.mCaFilename = getFile("ca");
        np.mClientCertFilename = getFile("cert");
        np.mClientKeyFilename = getFile("key");
        np.mPKCS12Filename = getFile("pkcs12");

        Vector<String> tlsAuth = getOption("tls-auth", 1, 2);
        if (tlsAuth != null) {
            np.mTLSAuthFilename = tlsAuth.get(1);
            if (tlsAuth.size() > 2)
                np.mTLSAuthDirection = tlsAuth.get(2);
        }
        // key-direction is applied after tls-auth's own direction argument, so it wins when both
        // are given.
        Vector<String> direction = getOption("key-direction", 1, 1);
        if (direction != null)
            np.mTLSAuthDirection = direction.get(1);

        np.mUseAuthUserPass = options.containsKey("auth-user-pass");

        StringBuilder custom = new StringBuilder();
        // Every option outside PROFILE_OPTIONS is written back, one line per instance, in parsed
        // order, with each argument passed through openVpnEscape. An instance of exactly a name
        // plus tagged content is rebuilt as a block instead.
        for (Map.Entry<String, Vector<Vector<String>>> option : options.entrySet()) {
            if (PROFILE_OPTIONS.contains(option.getKey()))
                continue;
            for (Vector<String> args : option.getValue()) {
                if (args.size() == 2 && args.get(1).startsWith(VpnProfile.INLINE_TAG)) {
                    custom.append(VpnProfile.insertFileData(args.get(0), args.get(1)));
                    continue;
                }
                for (int i = 0; i < args.size(); i++)
                    custom.append(i == 0 ? "" : " ").append(VpnProfile.openVpnEscape(args.get(i)));
                custom.append('\n');
            }
        }
        np.mCustomConfigOptions = custom.toString();
        return np;
    }
}
