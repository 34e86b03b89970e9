package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A recording and the effects to render it with. Every effect is computed here on the samples,
 * channel by channel; a value of 0 (false for reverse) leaves it off, so with all of them off
 * {@link #saveTo(String)} writes the samples as they were read.
 * <p>
 * The values: pitch in semitones; rate, the change of speed in percent; echo, the delay in ms;
 * reverb, flanger, chorus, phaser and autoWah, the part mixed in, in percent; distortion, the drive
 * in percent; compressor, the threshold in dB below full scale; amplify, bassBoost (below 150 Hz)
 * and the equalizer's low (below 250 Hz), mid and high (above 4 kHz) bands in dB; gargle, the
 * frequency of the amplitude wave in Hz; lowPass and highPass, the cut-off in Hz; bandPass, the
 * centre of a band from half of it to twice it, in Hz; volume in percent.
 */
public class AudioEffectPlayer {

    private final String path;
    private int sampleRate;
    /**
     * The samples read by {@link #open()}, one array a channel, in the range of 16 bits.
     */
    private float[][] samples;
    private CompletionListener completionListener;

    private boolean reverse;
    private int pitch;
    private int rate;
    private int reverb;
    private int echo;
    private int flanger;
    private int chorus;
    private int distortion;
    private int compressor;
    private int amplify;
    private int bassBoost;
    private int phaser;
    private int autoWah;
    private int equalizerLow;
    private int equalizerMid;
    private int equalizerHigh;
    private int gargle;
    private int lowPass;
    private int highPass;
    private int bandPass;
    private int volume;

    public AudioEffectPlayer(String path) {
        this.path = path;
    }

    /**
     * Reads the recording, a 16-bit PCM WAV. Returns false when the file is missing or is no such
     * WAV.
     */
    public boolean open() {
        byte[] data;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            data = new byte[(int) new File(path).length()];
            in.readFully(data);
        } catch (IOException e) {
            LogUtils.log("AudioEffectPlayer", "Can't read " + path);
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !chunkId(data, 0).equals("RIFF") || !chunkId(data, 8).equals("WAVE")) {
            return false;
        }
        int format = 0;
        int channels = 0;
        int bits = 0;
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = chunkId(data, pos);
            int size = buffer.getInt(pos + 4);
            if (id.equals("fmt ") && pos + 24 <= data.length) {
                format = buffer.getShort(pos + 8);
                channels = buffer.getShort(pos + 10);
                sampleRate = buffer.getInt(pos + 12);
                bits = buffer.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (format != 1 || bits != 16 || channels < 1) {
                    return false;
                }
                // A streamed WAV may give no real size: the data then runs to the end of the file.
                int available = data.length - pos - 8;
                int frames = (size < 0 || size > available ? available : size) / (2 * channels);
                samples = new float[channels][frames];
                for (int i = 0; i < frames; i++) {
                    for (int c = 0; c < channels; c++) {
                        samples[c][i] = buffer.getShort(pos + 8 + 2 * (i * channels + c));
                    }
                }
                return true;
            }
            if (size < 0 || size > data.length - pos) {
                break;
            }
            pos += 8 + size + (size & 1);
        }
        return false;
    }

    private static String chunkId(byte[] data, int pos) {
        return new String(data, pos, 4, StandardCharsets.US_ASCII);
    }

    /**
     * Reads the recording and makes it the audio the {@link AudioEngine} holds.
     */
    public void prepare() {
        if (open()) {
            AudioEngine.getInstance().player = this;
        }
    }

    /**
     * Nothing here starts playback of the recording itself, so it never plays.
     */
    public boolean isPlaying() {
        return false;
    }

    public void stop() {
        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void release() {
        samples = null;
    }

    /**
     * Writes the recording with the effects applied as a 16-bit PCM WAV of the same channels and
     * sample rate.
     */
    public void saveTo(String outputPath) {
        float[][] out = new float[samples.length][];
        for (int c = 0; c < out.length; c++) {
            out[c] = render(samples[c].clone());
        }
        int channels = out.length;
        int frames = out[0].length;
        int dataSize = frames * channels * 2;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                buffer.putShort((short) Math.max(-32768, Math.min(32767, Math.round(out[c][i]))));
            }
        }
        try (OutputStream stream = new FileOutputStream(outputPath)) {
            stream.write(buffer.array());
        } catch (IOException e) {
            LogUtils.log("AudioEffectPlayer", "Can't write " + outputPath);
        }
    }

    private float[] render(float[] x) {
        if (rate != 0) {
            x = resample(x, 1 + rate / 100f);
        }
        if (pitch != 0) {
            x = shiftPitch(x, (float) Math.pow(2, pitch / 12.0));
        }
        if (lowPass != 0) {
            x = lowPassed(x, lowPass);
        }
        if (highPass != 0) {
            x = highPassed(x, highPass);
        }
        if (bandPass != 0) {
            x = lowPassed(highPassed(x, bandPass / 2f), bandPass * 2f);
        }
        if (equalizerLow != 0 || equalizerMid != 0 || equalizerHigh != 0) {
            equalize(x);
        }
        if (bassBoost != 0) {
            addScaled(x, lowPassed(x, 150), gain(bassBoost) - 1);
        }
        if (distortion != 0) {
            float drive = 1 + distortion / 10f;
            for (int n = 0; n < x.length; n++) {
                x[n] = (float) (Math.tanh(drive * x[n] / 32768) / Math.tanh(drive) * 32768);
            }
        }
        if (gargle != 0) {
            for (int n = 0; n < x.length; n++) {
                x[n] *= (float) wave(n, gargle);
            }
        }
        if (flanger != 0) {
            modulatedDelay(x, flanger / 100f, 1, 5, 0.25f);
        }
        if (chorus != 0) {
            modulatedDelay(x, chorus / 100f, 15, 30, 1.5f);
        }
        if (phaser != 0) {
            phase(x, phaser / 100f);
        }
        if (autoWah != 0) {
            wah(x, autoWah / 100f);
        }
        if (compressor != 0) {
            compress(x, (float) (32768 * gain(-compressor)));
        }
        if (echo != 0) {
            feedbackDelay(x, sampleRate * echo / 1000, 0.5f);
        }
        if (reverb != 0) {
            reverberate(x, reverb / 100f);
        }
        if (amplify != 0) {
            scale(x, gain(amplify));
        }
        if (volume != 0) {
            scale(x, volume / 100f);
        }
        if (reverse) {
            for (int i = 0, j = x.length - 1; i < j; i++, j--) {
                float t = x[i];
                x[i] = x[j];
                x[j] = t;
            }
        }
        return x;
    }

    private static float gain(int decibels) {
        return (float) Math.pow(10, decibels / 20.0);
    }

    /**
     * A wave from 0 to 1 and back at the given frequency, 0 at the start.
     */
    private double wave(int n, float hz) {
        return (1 - Math.cos(2 * Math.PI * hz * n / sampleRate)) / 2;
    }

    private static void scale(float[] x, float factor) {
        for (int n = 0; n < x.length; n++) {
            x[n] *= factor;
        }
    }

    private static void addScaled(float[] x, float[] y, float factor) {
        for (int n = 0; n < x.length; n++) {
            x[n] += factor * y[n];
        }
    }

    /**
     * The sample at a fractional position, linearly interpolated; 0 outside the samples.
     */
    private static float at(float[] x, float pos) {
        int i = (int) Math.floor(pos);
        float fraction = pos - i;
        return (1 - fraction) * sample(x, i) + fraction * sample(x, i + 1);
    }

    private static float sample(float[] x, int i) {
        return i >= 0 && i < x.length ? x[i] : 0;
    }

    /**
     * Plays the samples faster by the factor: shorter, and higher by the same factor.
     */
    private static float[] resample(float[] x, float factor) {
        float[] y = new float[(int) (x.length / factor)];
        for (int n = 0; n < y.length; n++) {
            y[n] = at(x, n * factor);
        }
        return y;
    }

    /**
     * Raises the frequency by the ratio and keeps the length: two taps read the samples at the
     * ratio's speed from a delay that wraps every 50 ms, each faded out where it wraps.
     */
    private float[] shiftPitch(float[] x, float ratio) {
        float window = sampleRate / 20f;
        float[] y = new float[x.length];
        float delay = 0;
        for (int n = 0; n < x.length; n++) {
            float other = (delay + window / 2) % window;
            y[n] = at(x, n - delay) * fade(delay, window) + at(x, n - other) * fade(other, window);
            delay = ((delay + 1 - ratio) % window + window) % window;
        }
        return y;
    }

    private static float fade(float delay, float window) {
        return 1 - Math.abs(2 * delay / window - 1);
    }

    /**
     * Two one-pole low passes in a row at the given cut-off.
     */
    private float[] lowPassed(float[] x, float hz) {
        float a = (float) (1 - Math.exp(-2 * Math.PI * hz / sampleRate));
        float[] y = new float[x.length];
        float first = 0;
        float second = 0;
        for (int n = 0; n < x.length; n++) {
            first += a * (x[n] - first);
            second += a * (first - second);
            y[n] = second;
        }
        return y;
    }

    private float[] highPassed(float[] x, float hz) {
        float[] y = lowPassed(x, hz);
        for (int n = 0; n < x.length; n++) {
            y[n] = x[n] - y[n];
        }
        return y;
    }

    /**
     * Three bands, below 250 Hz, between, and above 4 kHz, each raised or lowered by its gain.
     */
    private void equalize(float[] x) {
        float[] low = lowPassed(x, 250);
        float[] high = highPassed(x, 4000);
        float[] mid = new float[x.length];
        for (int n = 0; n < x.length; n++) {
            mid[n] = x[n] - low[n] - high[n];
        }
        addScaled(x, low, gain(equalizerLow) - 1);
        addScaled(x, mid, gain(equalizerMid) - 1);
        addScaled(x, high, gain(equalizerHigh) - 1);
    }

    /**
     * Adds to each sample the sample a delay earlier, already fed back, times the gain.
     */
    private static void feedbackDelay(float[] x, int delay, float gain) {
        for (int n = delay; n < x.length; n++) {
            x[n] += gain * x[n - delay];
        }
    }

    /**
     * Mixes in a copy delayed between the two times, swept by a wave of the given frequency.
     */
    private void modulatedDelay(float[] x, float wet, float minMs, float maxMs, float hz) {
        float[] dry = x.clone();
        for (int n = 0; n < x.length; n++) {
            double ms = minMs + (maxMs - minMs) * wave(n, hz);
            x[n] = dry[n] + wet * at(dry, (float) (n - ms * sampleRate / 1000));
        }
    }

    /**
     * Mixes in the samples through four all-pass stages whose corner sweeps from 300 Hz to 3 kHz.
     */
    private void phase(float[] x, float wet) {
        float[] inputs = new float[4];
        float[] outputs = new float[4];
        for (int n = 0; n < x.length; n++) {
            double t = Math.tan(Math.PI * (300 + 2700 * wave(n, 0.5f)) / sampleRate);
            float a = (float) ((t - 1) / (t + 1));
            float s = x[n];
            for (int k = 0; k < 4; k++) {
                float y = a * s + inputs[k] - a * outputs[k];
                inputs[k] = s;
                outputs[k] = y;
                s = y;
            }
            x[n] += wet * s;
        }
    }

    /**
     * Mixes in a band pass whose centre sweeps from 400 Hz to 2 kHz twice a second.
     */
    private void wah(float[] x, float wet) {
        float damping = 0.5f;
        float low = 0;
        float band = 0;
        for (int n = 0; n < x.length; n++) {
            float f = (float) (2 * Math.sin(Math.PI * (400 + 1600 * wave(n, 2)) / sampleRate));
            low += f * band;
            float high = x[n] - low - damping * band;
            band += f * high;
            x[n] = (1 - wet) * x[n] + wet * damping * band;
        }
    }

    /**
     * Lowers what goes above the threshold to a quarter of its excess in decibels.
     */
    private void compress(float[] x, float threshold) {
        float attack = (float) (1 - Math.exp(-1000.0 / (5 * sampleRate)));
        float release = (float) (1 - Math.exp(-1000.0 / (100 * sampleRate)));
        float envelope = 0;
        for (int n = 0; n < x.length; n++) {
            float level = Math.abs(x[n]);
            envelope += (level > envelope ? attack : release) * (level - envelope);
            if (envelope > threshold) {
                x[n] *= (float) Math.pow(threshold / envelope, 0.75);
            }
        }
    }

    /**
     * Four feedback combs in parallel, then two all-passes, mixed with the dry samples.
     */
    private void reverberate(float[] x, float wet) {
        float[] sum = new float[x.length];
        for (float ms : new float[]{29.7f, 37.1f, 41.1f, 43.7f}) {
            float[] comb = x.clone();
            feedbackDelay(comb, (int) (ms * sampleRate / 1000), 0.75f);
            addScaled(sum, comb, 0.25f);
        }
        for (float ms : new float[]{5f, 1.7f}) {
            int delay = (int) (ms * sampleRate / 1000);
            float[] in = sum.clone();
            for (int n = 0; n < sum.length; n++) {
                sum[n] = -0.7f * in[n] + (n >= delay ? in[n - delay] + 0.7f * sum[n - delay] : 0);
            }
        }
        for (int n = 0; n < x.length; n++) {
            x[n] = (1 - wet) * x[n] + wet * sum[n];
        }
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setReverb(int reverb) {
        this.reverb = reverb;
    }

    public void setEcho(int echo) {
        this.echo = echo;
    }

    public void setFlanger(int flanger) {
        this.flanger = flanger;
    }

    public void setChorus(int chorus) {
        this.chorus = chorus;
    }

    public void setDistortion(int distortion) {
        this.distortion = distortion;
    }

    public void setCompressor(int compressor) {
        this.compressor = compressor;
    }

    public void setAmplify(int amplify) {
        this.amplify = amplify;
    }

    public void setBassBoost(int bassBoost) {
        this.bassBoost = bassBoost;
    }

    public void setPhaser(int phaser) {
        this.phaser = phaser;
    }

    public void setAutoWah(int autoWah) {
        this.autoWah = autoWah;
    }

    public void setEqualizerLow(int equalizerLow) {
        this.equalizerLow = equalizerLow;
    }

    public void setEqualizerMid(int equalizerMid) {
        this.equalizerMid = equalizerMid;
    }

    public void setEqualizerHigh(int equalizerHigh) {
        this.equalizerHigh = equalizerHigh;
    }

    public void setGargle(int gargle) {
        this.gargle = gargle;
    }

    public void setLowPass(int lowPass) {
        this.lowPass = lowPass;
    }

    public void setHighPass(int highPass) {
        this.highPass = highPass;
    }

    public void setBandPass(int bandPass) {
        this.bandPass = bandPass;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
