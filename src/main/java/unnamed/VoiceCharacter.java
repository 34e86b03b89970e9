/*
 * Holds a voice character. The constructor sets its id, name, image name, pitch and rate, which
 * never change. The effect fields are package-visible and start at 0, false or null until code in
 * the same package assigns them. The getters expose every value except the id. The tests pass
 * these values one by one to the matching AudioEffectPlayer setters.
 */
package unnamed;

/**
 * A voice character: its name, image, colour and the value of each effect. A value of 0 (false
 * for reverse) leaves that effect off. The units are the ones {@link AudioEffectPlayer} takes.
 */
public class VoiceCharacter {

    private final int id;
    private final String name;
    private final String imageName;
    private final int pitch;
    private final int rate;

    /**
     * Stays null until assigned. getRgb returns this same array, so callers share it with the
     * character.
     */
    int[] rgb;
    boolean reverse;
    int reverb;
    int echo;
    int flanger;
    int chorus;
    int distortion;
    int compressor;
    int amplify;
    int bassBoost;
    int phaser;
    int autoWah;
    int equalizerLow;
    int equalizerMid;
    int equalizerHigh;
    int gargle;
    int lowPass;
    int highPass;
    int bandPass;
    int volume;

    /**
     * Only these five values are fixed here. Every effect field stays off until it is assigned
     * directly.
     */
    public VoiceCharacter(int id, String name, String imageName, int pitch, int rate) {
        this.id = id;
        this.name = name;
        this.imageName = imageName;
        this.pitch = pitch;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public int[] getRgb() {
        return rgb;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * A pitch and a rate of 0 leave the sound unchanged, as the Normal character in
     * AudioEffectPlayerTest shows.
     */
    public int getPitch() {
        return pitch;
    }

    public int getRate() {
        return rate;
    }

    public int getReverb() {
        return reverb;
    }

    public int getEcho() {
        return echo;
    }

    public int getFlanger() {
        return flanger;
    }

    public int getChorus() {
        return chorus;
    }

    public int getDistortion() {
        return distortion;
    }

    public int getCompressor() {
        return compressor;
    }

    public int getAmplify() {
        return amplify;
    }

    public int getBassBoost() {
        return bassBoost;
    }

    public int getPhaser() {
        return phaser;
    }

    public int getAutoWah() {
        return autoWah;
    }

    public int getEqualizerLow() {
        return equalizerLow;
    }

    public int getEqualizerMid() {
        return equalizerMid;
    }

    public int getEqualizerHigh() {
        return equalizerHigh;
    }

    public int getGargle() {
        return gargle;
    }

    public int getLowPass() {
        return lowPass;
    }

    public int getHighPass() {
        return highPass;
    }

    public int getBandPass() {
        return bandPass;
    }

    public int getVolume() {
        return volume;
    }
}
