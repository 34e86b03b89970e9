package unnamed;

/**
 * Holds the character chosen for the session and the audio prepared for it.
 */
public class AudioEngine {

    private static final AudioEngine INSTANCE = new AudioEngine();

    private volatile VoiceCharacter character;

    /**
     * The player most recently prepared, set by {@link AudioEffectPlayer#prepare()}.
     */
    AudioEffectPlayer player;

    public static AudioEngine getInstance() {
        return INSTANCE;
    }

    public VoiceCharacter getCharacter() {
        return character;
    }

    public void setCharacter(VoiceCharacter character) {
        this.character = character;
    }

    public void clear() {
        character = null;
    }

    /**
     * Frees the prepared audio; the character stays.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
