package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import android.app.Activity;

/**
 * The screen to choose a character; here only the place that EffectActivity goes back to.
 */
public class ChoiceActivity extends Activity {
}
