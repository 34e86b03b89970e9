/*
 * One shared SoundPlayer holds a single SoundPool, created on the first play, and a map from raw
 * resource id to the sample id that SoundPool.load returned. The first play of a resource only
 * starts the load, and the load listener plays it. Later plays of that resource go straight to
 * pool.play.
 */
package unnamed;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short sounds from raw resources. A sound is loaded on its first play and played as soon as
 * it is loaded.
 */
public class SoundPlayer {

    private static final SoundPlayer INSTANCE = new SoundPlayer();

    /**
     * Maps a raw resource id to the SoundPool sample id returned when that resource was loaded.
     */
    private final SparseIntArray sounds = new SparseIntArray();
    private SoundPool pool;

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    public void play(Context context, int resId) {
        // The pool is built once, with two streams at most. The listener on it serves every later
        // load.
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(2).build();
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means the load succeeded. The sample then plays at full volume on
                    // both sides, priority 1, without looping and at normal speed.
                    if (status == 0) {
                        soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                    }
                }
            });
        }
        int soundId = sounds.get(resId);
        // SparseIntArray.get returns 0 for a key it does not hold, so 0 is taken to mean the
        // resource has not been loaded yet.
        if (soundId != 0) {
            pool.play(soundId, 1f, 1f, 1, 0, 1f);
        } else {
            // The application context is passed to load, so the pool does not keep the calling
            // activity.
            sounds.put(resId, pool.load(context.getApplicationContext(), resId, 1));
        }
    }
}
