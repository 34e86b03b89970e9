/*
 * Draws live audio. link attaches an Android Visualizer to a MediaPlayer's session, and each
 * waveform capture is stored and the view invalidated. onDraw then passes the stored bytes to
 * every renderer in the order they were added. The waveform field is shared between the capture
 * callback and drawing. clear blanks the view, and release detaches from the session and drops the
 * renderers.
 */
package com.bralavan.superheroes.voiceeffects.voicechanger.app.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.LineRenderer;

/**
 * Draws the waveform a player outputs, through the renderers added to it.
 */
public class VisualizerView extends View {

    /**
     * Within the capture size range of every device (128 to 1024 bytes).
     */
    private static final int CAPTURE_SIZE = 512;

    /**
     * Drawn in the order added, each over the earlier ones on the same canvas.
     */
    private final List<LineRenderer> renderers = new ArrayList<>();
    private Visualizer visualizer;
    private byte[] waveform;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows the output of the player's audio session.
     */
    public void link(MediaPlayer player) {
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveform = bytes;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        // setCaptureSize is only accepted while the Visualizer is disabled, so enabling comes
        // after it.
        visualizer.setEnabled(true);
    }

    public void addRenderer(LineRenderer renderer) {
        renderers.add(renderer);
    }

    public void clear() {
        // With no waveform, onDraw calls no renderer, so even the base lines disappear.
        waveform = null;
        invalidate();
    }

    /**
     * Lets go of the followed output and of the renderers.
     */
    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        renderers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform != null) {
            for (LineRenderer renderer : renderers) {
                renderer.render(canvas, waveform, getWidth(), getHeight());
            }
        }
    }
}
