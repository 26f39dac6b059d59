package com.evmevia.openvpn.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evmevia.openvpn.AppTestCase;
import com.evmevia.openvpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: does Android's part only, launching MainActivity (the launcher) and the screen it
 * opens, with the provider stand-in running, and prints which screen the app shows.
 * Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        boolean welcome = screen.findViewById(R.id.frmWelcome).getVisibility() == View.VISIBLE;
        System.out.println("The app shows " + next.getComponent().getShortClassName() + " on its "
                + (welcome ? "welcome" : "login") + " panel");
    }
}
