package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a waveform as a line over a base line through the middle.
 */
public class LineRenderer {

    private final Paint linePaint;
    private final Paint baseLinePaint;
    private final boolean cycleColor;
    private float hue;

    /**
     * @param cycleColor when true, the line's colour moves on through the hues at each drawing
     */
    public LineRenderer(Paint linePaint, Paint baseLinePaint, boolean cycleColor) {
        this.linePaint = linePaint;
        this.baseLinePaint = baseLinePaint;
        this.cycleColor = cycleColor;
    }

    /**
     * @param waveform unsigned 8-bit samples, 128 being silence
     */
    public void render(Canvas canvas, byte[] waveform, int width, int height) {
        float middle = height / 2f;
        canvas.drawLine(0, middle, width, middle, baseLinePaint);
        if (cycleColor) {
            hue = (hue + 3) % 360;
            linePaint.setColor(Color.HSVToColor(250, new float[]{hue, 1, 1}));
        }
        float[] points = new float[4 * (waveform.length - 1)];
        for (int i = 0; i < waveform.length - 1; i++) {
            points[4 * i] = width * i / (float) (waveform.length - 1);
            points[4 * i + 1] = middle + ((waveform[i] & 0xFF) - 128) * middle / 128;
            points[4 * i + 2] = width * (i + 1) / (float) (waveform.length - 1);
            points[4 * i + 3] = middle + ((waveform[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, linePaint);
    }
}
