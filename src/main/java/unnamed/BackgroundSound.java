package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.bralavan.superheroes.voiceeffects.voicechanger.app.R;

/**
 * The sound played under the voice, when the setting {@link #KEY_ENABLED} is on (off by default).
 */
public class BackgroundSound {

    public static final String KEY_ENABLED = "background_sound";

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * Returns a started player of the background sound.
     */
    public static MediaPlayer createPlayer(Context context) {
        MediaPlayer player = MediaPlayer.create(context, R.raw.background);
        player.start();
        return player;
    }
}
