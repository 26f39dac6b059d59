package com.evmevia.openvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmevia.openvpn.network.HttpApi;
import com.evmevia.openvpn.openvpn.core.OpenVPN;
import com.evmevia.openvpn.openvpn.core.OpenVpnService;
import com.evmevia.openvpn.openvpn.core.ProfileManager;
import com.evmevia.openvpn.utils.AccountConfig;
import com.evmevia.openvpn.utils.RestURL;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import provider.ProviderServer;

/**
 * Base of the tests: the provider stand-in runs on the port of the app's server URL setting, and
 * every test starts with the static state of a newly started app process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static boolean providerStarted = false;
    /** The provider stand-in, for tests that serve a page of their own beside its API. */
    protected static HttpServer provider;

    @Before
    public void newAppProcess() throws Exception {
        if (!providerStarted) {
            try {
                provider = ProviderServer.start(URI.create(RestURL.Request_Server_Url).getPort());
            } catch (BindException alreadyRunningInThisJvm) {
            }
            providerStarted = true;
        }
        // Frames wait for the clock, which waitFor moves on a frame at a time: the circle's
        // endless spin animation then lets the main looper go idle.
        ShadowChoreographer.setPaused(true);
        setStatic(AccountConfig.class, "ShareIns", null);
        setStatic(ProfileManager.class, "instance", null);
        setStatic(OpenVpnService.class, "mVPNState", OpenVPN.EVPNState.START);
        setStatic(OpenVpnService.class, "mLocalBinder", null);
        OpenVpnService.mServerItems = null;
        OpenVpnService.mCurrentServer = 0;
        OpenVpnService.VpnServiceIt = null;
        ((List<?>) getStatic(OpenVPN.class, "stateListener")).clear();
        HttpApi.clearCookie();
    }

    /** Runs the main looper until the condition holds, as the app's UI thread would. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    public static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }
}
