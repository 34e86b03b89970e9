/*
 * Stand-in for the ads SDK's full-screen ad (an ad service, not rebuilt here). A loaded ad shows
 * as a plain dialog with the word "Ad", closed by Back; no network is used.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void show() {
        if (loaded) {
            TextView content = new TextView(context);
            content.setGravity(Gravity.CENTER);
            content.setBackgroundColor(Color.LTGRAY);
            content.setTextColor(Color.BLACK);
            content.setText("Ad");
            Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
            dialog.setContentView(content);
            dialog.show();
        }
    }
}
