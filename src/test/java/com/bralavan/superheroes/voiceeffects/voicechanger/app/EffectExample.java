/*
 * A runnable example that opens the effect screen the way a host app would. The audio and effectId
 * system properties pick the recording and the character, with defaults voice.wav and 0. Two
 * drainTasks rounds wait for the renders. It then prints either the screen the activity left for,
 * or the character's name and image resource name and the size of each file.
 */
package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: opens the effect screen on a recording as the host would, and prints what it shows.
 * Run with mvn -B test -Dtest=EffectExample -Daudio=voice.wav -DeffectId=2
 */
@RunWith(RobolectricTestRunner.class)
public class EffectExample {

    @Test
    public void run() {
        // A relative path resolves against the working directory. The renders are looked for in
        // the same folder.
        File audio = new File(System.getProperty("audio", "voice.wav")).getAbsoluteFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
                .putExtra("KEY_PATH_AUDIO", audio.getPath())
                .putExtra("effectId", Integer.parseInt(System.getProperty("effectId", "0")));
        EffectActivity activity = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
        EffectActivityTest.drainTasks();
        EffectActivityTest.drainTasks();

        // A started activity means the screen left, for example on a missing file, so there are no
        // views to report.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Left for " + next.getComponent().getShortClassName());
            return;
        }
        int image = shadowOf(((ImageView) activity.findViewById(R.id.img_character)).getDrawable()).getCreatedFromResId();
        System.out.println("Character: " + ((TextView) activity.findViewById(R.id.name_character)).getText()
                + " (image " + activity.getResources().getResourceEntryName(image) + ")");
        // The recording plus the two renders. Each shows its byte length, or "missing" if it was
        // not written.
        for (String name : new String[]{audio.getName(), "record_normal.wav", "record_effect.wav"}) {
            File file = new File(audio.getParentFile(), name);
            System.out.println(file + ": " + (file.exists() ? file.length() + " bytes" : "missing"));
        }
    }
}
