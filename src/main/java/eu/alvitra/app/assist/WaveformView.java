/*
 * Animates a centered row of 42 rounded bars whose heights pulse on cosine waves while running,
 * and draws them at a fixed half scale when stopped. setRunning(true) starts a Choreographer frame
 * loop that invalidates every frame until running turns false. The ticking flag ensures that only
 * one callback chain is posted at a time. Each bar's base height, period and phase offset are
 * fixed in the constructor from modular arithmetic on its index.
 */
package eu.alvitra.app.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

/**
 * Pulsing waveform of rounded bars, each with its own base height, period
 * and phase offset.
 */
public final class WaveformView extends View {

    private static final int BARS = 42;

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final float[] base = new float[BARS];
    private final float[] dur = new float[BARS];
    private final float[] off = new float[BARS];

    private int accent = 0xFF39FF88;
    private boolean running;
    private boolean ticking;
    private long start;

    public WaveformView(Context ctx) {
        super(ctx);
        for (int i = 0; i < BARS; i++) {
            // Index times a stride mod 60 spreads the values: base runs 0.32 to 0.91 of the view
            // height and period 0.7 to 1.29 s. Bar 2 gets base 0.32+0.46=0.78, period
            // 0.7+0.14=0.84 and offset 0.14.
            base[i] = 0.32f + (i * 53 % 60) / 100f;
            dur[i] = 0.7f + (i * 37 % 60) / 100f;
            off[i] = (i * 0.07f) % 0.9f;
        }
        bar.setStyle(Paint.Style.FILL);
    }

    public void setAccent(int color) {
        accent = color;
        invalidate();
    }

    public void setRunning(boolean isRunning) {
        // Repeating the current value does nothing, so the start time is not reset mid-animation.
        if (isRunning == running) return;
        running = isRunning;
        if (running) {
            start = System.nanoTime();
            // If running is switched off and back on within one frame, the old chain is still
            // alive and simply carries on, so no second chain is posted.
            if (!ticking) {
                ticking = true;
                Choreographer.getInstance().postFrameCallback(frame);
            }
        }
        invalidate();
    }

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // The chain ends at the first frame after running turns false, and clearing ticking
            // lets the next setRunning(true) post a fresh one.
            if (!running) {
                ticking = false;
                return;
            }
            invalidate();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        float density = getResources().getDisplayMetrics().density;
        float barWidth = 2.5f * density;
        float spacing = 3f * density;
        float totalWidth = BARS * barWidth + (BARS - 1) * spacing;
        // Bars are centered horizontally; in a view narrower than totalWidth, x starts negative
        // and the outer bars fall off the edges.
        float x = (w - totalWidth) / 2f;
        float midY = h / 2f;
        float cornerRadius = barWidth / 2f;

        // When stopped, t is 0 and every bar uses a flat scale of 0.5.
        float t = running ? (System.nanoTime() - start) / 1e9f : 0f;
        bar.setColor(accent);

        for (int i = 0; i < BARS; i++) {
            float scale = 0.5f;
            if (running) {
                // Scale is 0.32 + 0.68*(1-cos)/2, swinging from 0.32 to 1.0 once per dur seconds;
                // at t=0, bar 0 has phase 0 and scale 0.32.
                double phase = ((off[i] + t) / dur[i]) * Math.PI * 2;
                float cos = (float) Math.cos(phase);
                float amount = (float) (0.5 - cos * 0.5);
                scale = 0.32f + amount * 0.68f;
            }
            float height = base[i] * h * scale;
            rect.set(x, midY - height / 2f, x + barWidth, midY + height / 2f);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bar);
            x += barWidth + spacing;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing running makes the pending frame callback end the loop instead of invalidating a
        // detached view.
        running = false;
        super.onDetachedFromWindow();
    }
}
