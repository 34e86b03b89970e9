package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import android.app.Activity;

/**
 * The gallery of saved voices; here only the place that EffectActivity opens.
 */
public class GalleryActivity extends Activity {
}
