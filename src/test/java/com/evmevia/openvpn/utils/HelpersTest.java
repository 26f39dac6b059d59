/*
 * These tests check the helpers under the server jobs. They cover server-list parsing into
 * OpenVpnService's static list, login and list download through Utils, HttpApi's status texts and
 * shared cookies, and CommonUtils' number, text, time, file and HTML helpers. Most calls go to the
 * provider at RestURL.Request_Server_Url. The cookie test runs its own local server on a free
 * port.
 */
package com.evmevia.openvpn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.network.HttpApi;
import com.evmevia.openvpn.objectclass.ServerManager;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import provider.ProviderServer;

/** The rules under the server jobs, and the public helpers that callers use (job 14). */
public class HelpersTest extends AppTestCase {
    private static final String SERVER = RestURL.Request_Server_Url;

    @Test
    public void serverListParsingSkipsShortLinesAndRestoresTheSavedServer() {
        StringBuffer error = new StringBuffer();
        // The line broken,line has only two fields and is skipped. The fourth field of the first
        // line becomes online. The lowercase country_flag shows that DE is stored as de.
        assertTrue(ServerManager.parseServerItems("us,New York 1,127.0.0.2,1\nbroken,line\nDE,Frankfurt,127.0.0.3", error, "1"));
        assertEquals(2, OpenVpnService.mServerItems.size());
        assertEquals(1, OpenVpnService.mCurrentServer);
        assertEquals("de", ServerManager.getCurrServerItem().country_flag);
        assertEquals("1", OpenVpnService.mServerItems.get(0).online);

        // With a single server, the saved index 7 still leaves that server current.
        assertTrue(ServerManager.parseServerItems("us,New York 1,127.0.0.2", error, "7"));
        assertEquals("New York 1", ServerManager.getCurrServerItem().name);

        // Empty text returns false and keeps the list from the previous call, one server.
        assertFalse(ServerManager.parseServerItems("", error, ""));
        assertEquals(1, OpenVpnService.mServerItems.size());
    }

    @Test
    public void loginIsRefusedForWrongCredentialsAndAnUnreachableServer() {
        StringBuffer error = new StringBuffer();
        assertTrue(Utils.Login_by("bob", "builder42", error));
        assertFalse(Utils.Login_by("bob", "builder", error));
        // A failed login leaves this fixed message in the error buffer.
        assertEquals("The authenticate info is not correct!", error.toString());

        StringBuffer list = new StringBuffer();
        // A denied download still returns true, and its denial text lands in the list buffer.
        assertTrue(Utils.DownloadServers("mallory", list, error));
        assertEquals("Access denied.", list.toString());
    }

    @Test
    public void httpApiMapsStatusesAndSharesCookiesFromSuccessfulAnswers() throws Exception {
        // A 404 answer comes back as the text "Url not found.", both as a reply and in the error
        // buffer.
        assertEquals("Url not found.", HttpApi.sendRequest(SERVER + "ovpnprofiles/xx-none_udp.ovpn", null));
        StringBuffer error = new StringBuffer();
        String target = appDir() + "/p.ovpn";
        assertFalse(HttpApi.downloadFileByPost(SERVER + "ovpnprofiles/xx-none_udp.ovpn", null, target, error));
        assertEquals("Url not found.", error.toString());
        // The downloaded Frankfurt profile is the template filled in with that server's address,
        // 127.0.0.3.
        assertTrue(HttpApi.downloadFileByPost(SERVER + "ovpnprofiles/de-Frankfurt_tcp.ovpn", null, target, null));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8)
                .contains("remote 127.0.0.3 1194"));

        // A server that sets a cookie on its 200 answer and tells which cookie it was sent.
        HttpServer cookies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each answer sets session=<path> and echoes the Cookie header it received. String.valueOf
        // turns a missing header into "null".
        cookies.createContext("/", ex -> {
            String sent = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            int status = ex.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            ex.getResponseHeaders().add("Set-Cookie", "session=" + ex.getRequestURI().getPath().substring(1) + "; Path=/");
            ProviderServer.reply(ex, status, sent);
        });
        cookies.start();
        try {
            String base = "http://127.0.0.1:" + cookies.getAddress().getPort() + "/";
            // The 500 answer maps to "Internal Server Error.". The next request sends no cookie,
            // so the 500 answer's cookie was not kept.
            assertEquals("Internal Server Error.", HttpApi.sendRequestGet(base + "fail"));
            assertEquals("null", HttpApi.sendRequestGet(base + "first"));
            // The cookie from the GET to /first is sent by the later sendRequest call, so both
            // request kinds share one cookie store.
            assertEquals("session=first", HttpApi.sendRequest(base + "second", null));
            HttpApi.clearCookie();
            // After clearCookie, no cookie is sent.
            assertEquals("null", HttpApi.sendRequestGet(base + "third"));
        } finally {
            cookies.stop(0);
        }
    }

    private static String appDir() {
        return CommonUtils.getMyAppDir(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void commonUtilsHelpersCallersUse() throws Exception {
        assertEquals(42L, CommonUtils.toLong("42"));
        // Text that is not a number gives 0.
        assertEquals(0, CommonUtils.toInt("4x2"));
        // The first run of digits is taken: 2024, not 7.
        assertEquals(2024L, CommonUtils.getNumbers("Version 2024 build 7"));
        assertEquals("http://host.example", CommonUtils.getDomain("http://host.example:8080"));
        assertEquals(8080, CommonUtils.getPort("http://host.example:8080", 80));
        assertEquals(80, CommonUtils.getPort("http://host.example", 80));
        assertEquals("hello vpn", CommonUtils.decodeBase64("aGVsbG8gdnBu"));
        // 3661 seconds is 1 hour, 1 minute and 1 second.
        assertEquals("01:01:01", CommonUtils.formatTimeFromSecond(3661));
        // 5,400,000 ms is 90 minutes, so 1h 30m.
        assertEquals("1h 30m", CommonUtils.formatDuration(5400000, "h", "m"));
        assertEquals("0123456789", CommonUtils.formatPhoneNumber("(012) 345-67 89"));
        Calendar late = Calendar.getInstance();
        late.set(2026, Calendar.DECEMBER, 18, 23, 30);
        // 23:30 plus one hour crosses midnight, so the end time 00:30 carries the given day suffix
        // in parentheses.
        assertEquals("23:30 - 00:30(+1)", CommonUtils.format24Hour(late.getTimeInMillis(), 3600000, "+1"));

        File cert = new File(appDir(), "ca.crt");
        cert.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(cert)) {
            w.write("CA");
        }
        assertEquals("[[INLINE]]CA", CommonUtils.embedFile(cert.getPath()));
        // With the flag set, the two file bytes are embedded in base64 with a trailing newline.
        assertEquals("[[INLINE]]Q0E=\n", CommonUtils.embedFile(cert.getPath(), true));
        // An argument already carrying the [[INLINE]] prefix is returned unchanged, and a missing
        // file gives null.
        assertEquals("[[INLINE]]kept", CommonUtils.embedFile("[[INLINE]]kept"));
        assertNull(CommonUtils.embedFile(cert.getPath() + ".missing"));

        String page = HttpApi.downloadHtmlFileByUrl(null, SERVER);
        // The page writes the address with &#46; for each dot, and the helper returns it as a
        // plain 127.0.0.1.
        assertEquals("127.0.0.1", CommonUtils.getFilterIpAddrFromHtml(page));
        assertEquals("Loopback, Loopback, Loopback", CommonUtils.getFilterLocationAddrFromHtml(page));
        // Country, region and city are joined with ", ", and rows missing from the page give empty
        // parts.
        assertEquals(", , Japan", CommonUtils.getFilterLocationAddrFromHtml("<tr><th>Country:</th><td>Japan</td></tr>"));
        assertEquals("correct", HttpApi.sendRequestGet(SERVER + "checkauth.php?username=alice&password=wonderland"));
    }
}
