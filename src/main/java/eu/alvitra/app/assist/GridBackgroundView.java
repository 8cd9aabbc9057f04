/*
 * Draws a static backdrop into an offscreen layer. The layer gets a dark fill, a radial accent
 * glow at the vanishing point, fan lines and perspective rows. A destination-in gradient then
 * fades the top strip to transparent. Every value is recomputed on each onDraw from the current
 * size and density.
 */
package eu.alvitra.app.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * Masked perspective-grid backdrop: a radial glow, a fan of lines from a
 * vanishing point, perspective-spaced horizontal rows, and a fade-in at the top.
 */
public final class GridBackgroundView extends View {

    private static final int ACCENT = 0xFF39FF88;
    private static final int BG = 0xFF05050A;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fade = new Paint();

    public GridBackgroundView(Context ctx) {
        super(ctx);
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        // The offscreen layer limits the DST_IN fade to this view's own drawing; without it the
        // fade would also cut into whatever lies beneath on the canvas.
        int saveCount = canvas.saveLayer(0, 0, w, h, null);

        canvas.drawColor(BG);

        float cx = w / 2f;
        // The vanishing point sits at 45% of the height, and both the fan lines and the rows span
        // from there to the bottom edge.
        float vpY = h * 0.45f;
        float bottom = h;
        float radius = Math.max(w, h) * 0.5f;

        // The glow runs from 16% accent alpha at the vanishing point to transparent at 70% of the
        // radius, which is 0.35 times the larger side.
        glow.setShader(new RadialGradient(cx, vpY, radius,
                new int[]{withAlpha(ACCENT, 0.16f), withAlpha(ACCENT, 0f)},
                new float[]{0f, 0.7f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, glow);

        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        paint.setColor(withAlpha(ACCENT, 0.14f));
        paint.setStrokeWidth(dp(0.6f));
        int lines = 24;
        float spread = 6f;
        // One more iteration than lines, so t spans 0 to 1 and both edges get a line. With
        // spread 6 the bottom ends reach cx ± 3w, so the fan runs well past the sides.
        for (int i = 0; i <= lines; i++) {
            float t = (float) i / lines;
            float x = t * w;
            float fanX = cx + (x - cx) * spread;
            canvas.drawLine(cx, vpY, fanX, bottom, paint);
        }

        int rows = 11;
        for (int i = 0; i <= rows; i++) {
            float t = (float) i / rows;
            // Squaring t bunches rows near the vanishing point and spreads them toward the bottom:
            // with 11 rows the first gap is 1/121 of the span and the last is 21/121. Alpha grows
            // from 2% to 9% along the way and stroke width from 0.3 to 0.9 dp.
            float y = vpY + (t * t) * (bottom - vpY);
            paint.setColor(withAlpha(ACCENT, 0.02f + 0.07f * t));
            paint.setStrokeWidth(dp(0.3f + t * 0.6f));
            canvas.drawLine(0, y, w, y, paint);
        }

        float fadeHeight = dp(30f);
        fade.setShader(new LinearGradient(0, 0, 0, fadeHeight,
                new int[]{0x00000000, 0xEB000000, 0xFF000000},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        // The rect reaches 1 px past fadeHeight, where the clamped gradient is fully opaque, and
        // the layer below the strip is left unchanged.
        canvas.drawRect(0, 0, w, fadeHeight + 1f, fade);

        canvas.restoreToCount(saveCount);
    }

    /**
     * Replaces the alpha byte with the given fraction of 255: 0.14 gives round(35.7), which is 36.
     */
    private static int withAlpha(int rgb, float alpha) {
        int a = Math.round(255 * alpha);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
