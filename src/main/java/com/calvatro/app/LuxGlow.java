/*
 * Draws a glowing rounded rim along the view's edge that fades and rotates. setOn, setLevel and
 * setState only store values; onDraw advances the animation by elapsed time and requests the next
 * frame itself, so no outside timer is needed.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;

/**
 * A soft rotating rim of light on the edge of the view: it swells with
 * the voice level while listening and turns faster while the model
 * works on an answer.
 *
 * Drawn with a SweepGradient rotated by a matrix; the next frame is
 * requested only while the rim is visible or switched on.
 */
final class LuxGlow extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF box = new RectF();

    /**
     * target is 1 when on and 0 when off; shown eases toward it and scales every stroke's alpha.
     */
    private float target = 1f;
    private float shown = 0f;
    private float angle = 0f;
    private float level = 0f;
    private String state = "idle";
    private long last = SystemClock.uptimeMillis();

    private SweepGradient sweep;
    private float cx = -1f;
    private float cy = -1f;

    LuxGlow(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    void setOn(boolean on) {
        target = on ? 1f : 0f;
        invalidate();
    }

    /** The microphone level, 0..1, while listening. */
    void setLevel(float value) {
        // No invalidate here: the level shows on the next frame, which only comes while the rim
        // animates.
        level = Math.max(0f, Math.min(1f, value));
    }

    /** idle / listening / working / thinking — spins faster with each step. */
    void setState(String value) {
        state = value == null ? "idle" : value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The 50 ms cap keeps the first frame after a pause from jumping the angle or the fade.
        float dt = Math.min(0.05f, (now - last) / 1000f);
        last = now;

        // Ease in and out, so the rim fades instead of snapping.
        float speed = "idle".equals(state) ? 0.55f : 1f;
        float goal = target * speed;
        // Each frame closes a dt*5 share of the gap, about 8 percent at 16 ms per frame.
        shown += (goal - shown) * Math.min(1f, dt * 5f);

        // Degrees per second; an unrecognised state spins at the idle rate.
        float turn = "thinking".equals(state) ? 260f
                : "working".equals(state) ? 150f
                : "listening".equals(state) ? 90f
                : 40f;
        angle = (angle + turn * dt) % 360f;

        float w = getWidth();
        float h = getHeight();
        // The gradient bakes in the centre, so a new size forces a rebuild.
        if (sweep == null || cx != w / 2f || cy != h / 2f) {
            cx = w / 2f;
            cy = h / 2f;
            sweep = new SweepGradient(cx, cy, new int[]{
                    0xFFF0B429, 0xFFF6CF6A, 0xFFF0B429, 0xFFC98D12, 0xFFF0B429}, null);
        }

        if (shown > 0.01f) {
            matrix.setRotate(angle, cx, cy);
            sweep.setLocalMatrix(matrix);
            paint.setShader(sweep);
            float dpi = getResources().getDisplayMetrics().density;
            // When listening, the rim swells with the voice level.
            float breathe = "listening".equals(state) ? level * 10f * dpi : 0f;
            float corner = 30f * dpi;
            // Wide faint strokes under a thin bright one; at density 2 and full level the outer
            // stroke is 44 + 32 = 76 px. Strokes are centred on the bounds, so half of each is
            // clipped.
            float[] widths = {22f * dpi + 1.6f * breathe, 12f * dpi + breathe, 4f * dpi + 0.3f * breathe};
            int[] alphas = {30, 70, 230};
            for (int i = 0; i < widths.length; i++) {
                paint.setStrokeWidth(widths[i]);
                paint.setAlpha((int) (alphas[i] * shown));
                box.set(0f, 0f, w - 0f, h - 0f);
                canvas.drawRoundRect(box, corner, corner, paint);
            }
        }

        // Once off and faded below 0.01 the loop stops; setOn or setState restart it.
        if (shown > 0.01f || target > 0f) {
            postInvalidateOnAnimation(); // pull the next frame only while visible or on
        }
    }
}
