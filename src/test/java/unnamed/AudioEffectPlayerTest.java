/*
 * Robolectric tests of AudioEffectPlayer that render audio through one effect at a time and
 * measure the output. render writes samples to a temporary WAV, opens the player, lets the test
 * set an effect, then saves and reads back the result. The helpers reduce outputs to numbers: RMS
 * level, peak, zero crossings, settled gain, level swing over 20 ms windows and the response to
 * one impulse. The tests compare these numbers with the expected shape of each effect.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectPlayerTest {

    private static final int RATE = 16000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * open must succeed before any setter or saveTo. The effect lambda runs between the two.
     */
    private short[] render(short[] samples, int channels, Consumer<AudioEffectPlayer> effect) throws IOException {
        AudioEffectPlayer player = new AudioEffectPlayer(Wav.write(folder.newFile(), RATE, channels, samples).getPath());
        assertTrue(player.open());
        effect.accept(player);
        File out = folder.newFile();
        player.saveTo(out.getPath());
        return Wav.read(out);
    }

    private static double rms(short[] samples, int from, int to) {
        // The sum is kept in a double, so adding many squared 16-bit samples cannot overflow.
        double sum = 0;
        for (int n = from; n < to; n++) {
            sum += (double) samples[n] * samples[n];
        }
        return Math.sqrt(sum / (to - from));
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        for (int n = from; n < to; n++) {
            // Math.abs on a short widens it to int first, so Short.MIN_VALUE gives 32768 rather
            // than a negative value.
            peak = Math.max(peak, Math.abs(samples[n]));
        }
        return peak;
    }

    /**
     * The gain of a tone through the effect, once the effect has settled.
     */
    private double gain(double hz, Consumer<AudioEffectPlayer> effect) throws IOException {
        short[] tone = Wav.tone(RATE, hz, 0.5, 8000);
        short[] out = render(tone, 1, effect);
        // The first RATE/4 = 4000 samples (250 ms) are skipped on both sides. A result of 0.5
        // means the output has half the input's RMS.
        return rms(out, RATE / 4, out.length) / rms(tone, RATE / 4, tone.length);
    }

    /**
     * The loudest over the quietest 20 ms of a steady 1 kHz tone through the effect.
     */
    private double swing(Consumer<AudioEffectPlayer> effect) throws IOException {
        short[] out = render(Wav.tone(RATE, 1000, 2, 8000), 1, effect);
        double max = 0;
        double min = Double.MAX_VALUE;
        // Windows of RATE/50 = 320 samples start after the first 1600 samples (100 ms). A steady
        // level gives a ratio near 1, and a modulated one a larger ratio.
        for (int from = RATE / 10; from + RATE / 50 <= out.length; from += RATE / 50) {
            double level = rms(out, from, from + RATE / 50);
            max = Math.max(max, level);
            min = Math.min(min, level);
        }
        return max / min;
    }

    private short[] impulseResponse(Consumer<AudioEffectPlayer> effect) throws IOException {
        // Half a second of silence with a single 10000 sample at the start. Each output sample
        // then shows the effect's response at that delay.
        short[] impulse = new short[RATE / 2];
        impulse[0] = 10000;
        return render(impulse, 1, effect);
    }

    private static int crossings(short[] samples) {
        int count = 0;
        for (int n = 1; n < samples.length; n++) {
            // Counts sign changes, with 0 counted as non-negative. For tones of equal length, the
            // ratio of counts is the ratio of their frequencies.
            if ((samples[n - 1] < 0) != (samples[n] < 0)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void allOffLeavesStereoSamplesUnchanged() throws IOException {
        short[] samples = Wav.tone(RATE, 440, 0.2, 20000);
        // Two samples are forced to the 16-bit extremes, so any clipping or rounding with every
        // effect off would show.
        samples[1] = Short.MIN_VALUE;
        samples[2] = Short.MAX_VALUE;
        VoiceCharacter normal = new VoiceCharacter(1, "Normal", "normal", 0, 0);
        assertArrayEquals(samples, render(samples, 2, player -> {
            player.setPitch(normal.getPitch());
            player.setRate(normal.getRate());
        }));
    }

    @Test
    public void timeEffects() throws IOException {
        short[] tone = Wav.tone(RATE, 500, 0.5, 8000);

        short[] reversed = render(tone, 1, player -> player.setReverse(true));
        for (int n = 0; n < tone.length; n++) {
            assertEquals(tone[tone.length - 1 - n], reversed[n]);
        }

        // Rate 100 halves the length but keeps about the same number of crossings. Doubling the
        // ratio makes up for the halved duration and gives the frequency ratio, 2.
        short[] faster = render(tone, 1, player -> player.setRate(100));
        assertEquals(tone.length / 2, faster.length);
        assertEquals(2.0, crossings(faster) / (double) crossings(tone) * 2, 0.1);

        // Pitch 12 doubles the frequency and leaves the length unchanged.
        short[] higher = render(tone, 1, player -> player.setPitch(12));
        assertEquals(tone.length, higher.length);
        assertEquals(2.0, crossings(higher) / (double) crossings(tone), 0.2);
    }

    @Test
    public void filtersWeightFrequencies() throws IOException {
        assertTrue(gain(4000, p -> p.setLowPass(500)) < gain(200, p -> p.setLowPass(500)) / 4);
        assertTrue(gain(200, p -> p.setHighPass(2000)) < gain(5000, p -> p.setHighPass(2000)) / 4);
        double band = gain(1000, p -> p.setBandPass(1000));
        assertTrue(band > 2 * gain(100, p -> p.setBandPass(1000)));
        assertTrue(band > 2 * gain(7000, p -> p.setBandPass(1000)));

        assertTrue(gain(80, p -> p.setEqualizerLow(12)) > 2 * gain(6000, p -> p.setEqualizerLow(12)));
        double mid = gain(1000, p -> p.setEqualizerMid(12));
        assertTrue(mid > 1.5 * gain(80, p -> p.setEqualizerMid(12)));
        assertTrue(mid > 1.5 * gain(7000, p -> p.setEqualizerMid(12)));
        assertTrue(gain(7000, p -> p.setEqualizerHigh(12)) > 2 * gain(80, p -> p.setEqualizerHigh(12)));
        assertTrue(gain(60, p -> p.setBassBoost(12)) > 2 * gain(3000, p -> p.setBassBoost(12)));
    }

    @Test
    public void levelEffects() throws IOException {
        // Amplify 6 doubles the level, and volume 50 halves it.
        assertEquals(2.0, gain(500, p -> p.setAmplify(6)), 0.01);
        assertEquals(0.5, gain(500, p -> p.setVolume(50)), 0.01);

        short[] distorted = render(Wav.tone(RATE, 500, 0.5, 30000), 1, p -> p.setDistortion(100));
        // A sine's peak is 1.41 times its RMS; clipping squares it towards 1.
        assertTrue(peak(distorted, 0, distorted.length) / rms(distorted, 0, distorted.length) < 1.2);

        // The first half is the tone at a tenth of its amplitude, the second at full level.
        // Skipping 100 ms of each half, the 10x step must come out between 1x and 5x.
        short[] loud = Wav.tone(RATE, 500, 0.5, 30000);
        short[] steps = new short[loud.length * 2];
        for (int n = 0; n < loud.length; n++) {
            steps[n] = (short) (loud[n] / 10);
            steps[loud.length + n] = loud[n];
        }
        short[] compressed = render(steps, 1, p -> p.setCompressor(30));
        double ratio = rms(compressed, loud.length + RATE / 10, steps.length) / rms(compressed, RATE / 10, loud.length);
        assertTrue(ratio > 1 && ratio < 5);
    }

    @Test
    public void delayEffects() throws IOException {
        // Echo 100 repeats the impulse every RATE/10 samples (100 ms) at half the previous level:
        // 10000, 5000, 2500. Halfway between, at 50 ms, the output is silent.
        short[] echo = impulseResponse(p -> p.setEcho(100));
        assertEquals(0, echo[RATE / 20]);
        assertEquals(5000, echo[RATE / 10]);
        assertEquals(2500, echo[RATE / 5]);

        short[] reverb = impulseResponse(p -> p.setReverb(50));
        // Reverb only has to leave some energy between 100 and 200 ms.
        assertTrue(rms(reverb, RATE / 10, RATE / 5) > 10);

        // The copy comes back after the shortest delay of the sweep: 1 ms, and 15 ms for chorus.
        short[] flanger = impulseResponse(p -> p.setFlanger(100));
        assertEquals(0, peak(flanger, 1, RATE / 1000));
        assertTrue(peak(flanger, RATE / 1000, RATE / 500) > 5000);
        short[] chorus = impulseResponse(p -> p.setChorus(100));
        assertEquals(0, peak(chorus, 1, RATE * 15 / 1000));
        assertTrue(peak(chorus, RATE * 15 / 1000, RATE * 16 / 1000) > 5000);
    }

    @Test
    public void modulationEffects() throws IOException {
        // Gargle, phaser and auto-wah must each make a steady tone's level rise and fall by more
        // than the given ratio.
        assertTrue(swing(p -> p.setGargle(10)) > 4);
        assertTrue(swing(p -> p.setPhaser(100)) > 4);
        assertTrue(swing(p -> p.setAutoWah(100)) > 2);
    }

    @Test
    public void openFailsOnMissingOrOtherFiles() throws IOException {
        // open returns false rather than throwing, for a missing file as for a file that is not a
        // WAV.
        assertFalse(new AudioEffectPlayer(new File(folder.getRoot(), "none.wav").getPath()).open());

        File text = folder.newFile();
        Files.write(text.toPath(), "not a recording".getBytes());
        assertFalse(new AudioEffectPlayer(text.getPath()).open());

        File eightBit = Wav.write(folder.newFile(), RATE, 1, new short[100]);
        byte[] bytes = Files.readAllBytes(eightBit.toPath());
        // In the 44-byte WAV header, byte 34 holds the bits per sample. At 8, open must reject the
        // file.
        bytes[34] = 8;
        Files.write(eightBit.toPath(), bytes);
        assertFalse(new AudioEffectPlayer(eightBit.getPath()).open());
    }
}
