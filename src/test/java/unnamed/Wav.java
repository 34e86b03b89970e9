/*
 * Builds and parses the 16-bit little-endian PCM WAV files used by the tests. tone synthesises a
 * sine wave, write puts a fixed 44-byte header before the samples, and read skips those 44 bytes
 * and returns the rest as samples. read never parses the header, so it expects the layout that
 * write produces.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes and reads the 16-bit PCM WAV files of the tests, with a 44-byte header.
 */
public class Wav {

    public static File write(File file, int rate, int channels, short[] samples) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out the chunk's own 8-byte id and size, giving 44 - 8 = 36 plus the
        // data bytes.
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples.length);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    public static short[] read(File file) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops an odd trailing byte.
        short[] samples = new short[(buffer.limit() - 44) / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = buffer.getShort(44 + 2 * i);
        }
        return samples;
    }

    public static short[] tone(int rate, double hz, double seconds, double amplitude) {
        // The sample count truncates: 8000 Hz for 0.25 s gives 2000 samples.
        short[] samples = new short[(int) (rate * seconds)];
        for (int n = 0; n < samples.length; n++) {
            samples[n] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * n / rate));
        }
        return samples;
    }
}
