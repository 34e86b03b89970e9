/*
 * Base for the app's screens. Subclasses get the AudioEngine singleton and what
 * SoundPlayer.getInstance() returns, fixed bold and regular typefaces, one progress dialog at a
 * time, toasts and an interstitial ad. showProgress and hideProgress pair up through the single
 * progressDialog field.
 */
package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import unnamed.AudioEngine;
import unnamed.SoundPlayer;

/**
 * What the app's screens share: the stored character, the click sound, the typefaces, progress,
 * messages and the interstitial ad.
 */
public class BaseActivity extends Activity {

    protected final AudioEngine characterStore = AudioEngine.getInstance();
    protected final SoundPlayer soundPlayer = SoundPlayer.getInstance();

    protected final Typeface headerTypeface = Typeface.DEFAULT_BOLD;
    protected final Typeface titleTypeface = Typeface.DEFAULT_BOLD;
    protected final Typeface contentTypeface = Typeface.DEFAULT;

    /**
     * Null whenever no dialog is showing from this screen.
     */
    private ProgressDialog progressDialog;

    protected void showProgress() {
        // A second show while one is up does nothing, so repeated calls never stack dialogs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, null, true);
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showProgress create a new dialog; hiding with none
            // up does nothing.
            progressDialog = null;
        }
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.show();
    }
}
