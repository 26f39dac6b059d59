/*
 * These tests check the engine rules the connect flow depends on. ConfigParser turns .ovpn text
 * into a VpnProfile, which getConfigFile writes back out. checkProfile reports the first problem
 * it finds, in a fixed order, and ProfileManager persists profiles and reloads them after its
 * singleton is cleared. The last test checks which bind action OpenVpnService answers with its
 * LocalBinder.
 */
package com.evmevia.openvpn.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.R;
import com.evmevia.openvpn.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

/** The rules the connect job rests on: reading .ovpn files, checking and saving profiles. */
public class EngineRulesTest extends AppTestCase {

    private static VpnProfile parse(String config) throws Exception {
        // parseConfig reads the text, and convertProfile then builds the profile. A
        // ConfigParseError from either step reaches the caller.
        ConfigParser cp = new ConfigParser();
        cp.parseConfig(new StringReader(config));
        return cp.convertProfile();
    }

    private static void assertUnusable(String config) throws Exception {
        try {
            parse(config);
            // fail runs only when parsing returned normally.
            fail("parsed: " + config);
        } catch (ConfigParser.ConfigParseError expected) {
        }
    }

    @Test
    public void configParserReadsOptionsQuotesAndInlineBlocks() throws Exception {
        // The input covers # and ; comments, a trailing comment, quoted arguments and inline
        // blocks. The port on the remote line, 1195, overrides the earlier port 443.
        VpnProfile vp = parse("# comment\nclient\n; another\nport 443\nproto tcp\n"
                + "remote vpn.example 1195 # trailing comment\n"
                + "auth-user-pass\ncipher \"AES 256\" 'a b'\n"
                + "<ca>\nCA LINE\n</ca>\ncert /sdcard/client.crt\n"
                + "tls-auth ta.key 1\n<extra-certs>\nEXTRA\n</extra-certs>\n");
        assertEquals("converted Profile", vp.mName);
        assertEquals("vpn.example", vp.mServerAddr);
        assertEquals("1195", vp.mServerPort);
        assertFalse(vp.mUseUdp);
        assertTrue(vp.mUseAuthUserPass);
        // Inline blocks are stored with the [[INLINE]] prefix instead of a file name.
        assertEquals("[[INLINE]]CA LINE\n", vp.mCaFilename);
        assertEquals("/sdcard/client.crt", vp.mClientCertFilename);
        assertNull(vp.mClientKeyFilename);
        assertEquals("ta.key", vp.mTLSAuthFilename);
        assertEquals("1", vp.mTLSAuthDirection);
        // Options without a profile field are kept as text, and their single quotes come back as
        // double quotes. The extra-certs block gains a blank line.
        assertEquals("cipher \"AES 256\" \"a b\"\n<extra-certs>\nEXTRA\n\n</extra-certs>\n", vp.mCustomConfigOptions);

        String config = vp.getConfigFile();
        // getConfigFile writes tcp as tcp-client on the remote line and writes the tls-auth
        // direction as key-direction.
        assertTrue(config.contains("remote vpn.example 1195 tcp-client\n"));
        assertTrue(config.contains("<ca>\nCA LINE\n\n</ca>\n"));
        assertTrue(config.contains("cert /sdcard/client.crt\n"));
        assertTrue(config.contains("key-direction 1\n"));

        // A proto on the remote line wins over a later proto tcp.
        assertTrue(parse("remote a.example 1194 udp\nproto tcp\n").mUseUdp);
        // A remote without a port gets 1194.
        assertEquals("1194", parse("remote a.example\n").mServerPort);
    }

    @Test
    public void configParserRefusesUnusableFiles() throws Exception {
        // The five unusable inputs are: no remote, an unclosed block, too many remote arguments,
        // an unknown protocol, and an unbalanced quote.
        assertUnusable("client\nproto udp\n");
        assertUnusable("remote a.example\n<ca>\nno end\n");
        assertUnusable("remote a.example 1 udp extra\n");
        assertUnusable("remote a.example\nproto sctp\n");
        assertUnusable("remote \"a.example\n");
    }

    @Test
    public void checkProfileNamesWhatIsMissing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        VpnProfile vp = parse("remote a.example\n<ca>\nCA\n</ca>\n<cert>\nC\n</cert>\n<key>\nK\n</key>\n");
        assertEquals(R.string.no_error_found, vp.checkProfile(c));
        vp.mClientKeyFilename = null;
        assertEquals(R.string.no_cert_key, vp.checkProfile(c));
        vp.mUseAuthUserPass = true;
        // With auth-user-pass on, the missing username is reported instead of the missing key.
        assertEquals(R.string.error_empty_username, vp.checkProfile(c));
        vp.mUsername = "alice";
        // Once a username is set, the profile passes without a client key.
        assertEquals(R.string.no_error_found, vp.checkProfile(c));
        vp.mCaFilename = null;
        assertEquals(R.string.no_ca_cert_selected, vp.checkProfile(c));
        vp.mServerAddr = "";
        // The server is checked before the CA: both are missing here, but no_remote_defined is
        // what comes back.
        assertEquals(R.string.no_remote_defined, vp.checkProfile(c));
    }

    @Test
    public void profilesGetUniqueNamesAndAreReloaded() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ProfileManager pm = ProfileManager.getInstance(c);
        String[] names = {"vpn_profile", "converted Profile", "converted Profile 2"};
        for (String name : names) {
            VpnProfile vp = parse("remote a.example\n");
            // The three identical profiles are expected to be named in turn vpn_profile, converted
            // Profile, and converted Profile 2.
            CommonUtils.setUniqueProfileName(c, pm, vp);
            assertEquals(name, vp.mName);
            pm.addProfile(vp);
            pm.saveProfile(c, vp);
            pm.saveProfileList(c);
        }
        // Clearing the static instance makes getInstance load the saved list again instead of
        // returning the cached manager.
        setStatic(ProfileManager.class, "instance", null);
        ProfileManager reloaded = ProfileManager.getInstance(c);
        for (String name : names)
            assertEquals("a.example", reloaded.getProfileByName(name).mServerAddr);
        assertNull(reloaded.getProfileByName("other"));
    }

    @Test
    public void theServiceHandsItsBinderOnlyForItsOwnAction() {
        assertNull(OpenVpnService.GetLocalBinder());
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
        Intent own = new Intent(OpenVpnService.START_SERVICE);
        assertEquals(service, ((OpenVpnService.LocalBinder) service.onBind(own)).getService());
        assertNotNull(OpenVpnService.GetLocalBinder());
        // The system VpnService action gets something other than the LocalBinder.
        assertFalse(service.onBind(new Intent("android.net.VpnService")) instanceof OpenVpnService.LocalBinder);
        service.quit();
        assertEquals(OpenVPN.EVPNState.SERVICEEND, OpenVpnService.getVPNState());
    }
}
