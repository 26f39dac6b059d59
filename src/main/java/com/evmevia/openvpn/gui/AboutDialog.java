/*
 * Shows a full-screen translucent dialog that loads a web page into a WebView and closes itself
 * when its close button is pressed.
 */
package com.evmevia.openvpn.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evmevia.openvpn.R;

import java.util.Locale;

public class AboutDialog extends Dialog {
    public AboutDialog(Context baseContext) {
        super(baseContext, R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        // Set after setContentView so the window fills the screen instead of wrapping the layout's
        // content size.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // Changed on the window attributes, so this animation is used when the dialog appears and
        // when dismiss is called.
        getWindow().getAttributes().windowAnimations =  R.style.DropdownDialogAnimation;

        WebView wvAbout = (WebView)findViewById(R.id.wvAbout);

        String urlfmt = "https://www.vpnservice.example";
        String strAboutURL = String.format(urlfmt, Locale.getDefault().getLanguage());

        wvAbout.loadUrl(strAboutURL);

        Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only removes the dialog; whatever screen opened it stays as it was.
                dismiss();

            }
        });
    }
}
