package com.evmevia.openvpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestCase {

    @Test
    public void startOpensTheSignInScreenOnItsWelcomePanel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frmWelcome).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lnLogin).getVisibility());
    }
}
