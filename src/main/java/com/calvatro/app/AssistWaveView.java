/*
 * Draws an AssistWave as centred rounded bars. push and clear update the model and invalidate, so
 * onDraw reads its shape again.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Draws the AssistWave bars as rounded rectangles. */
final class AssistWaveView extends View {
    private final AssistWave wave = new AssistWave();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    AssistWaveView(Context context, int color) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    void push(float level) { wave.push(level); invalidate(); }
    void clear() { wave.clear(); invalidate(); }
    int measurements() { return wave.measurements(); }
    float loudest() { return wave.loudest(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float[] shape = wave.shape();
        // Example: a width of 340 px gives a pitch of 10 px; the bar is at least 5.5 px wide and
        // is centred in its 10 px cell.
        float pitch = w / shape.length;
        float barWidth = Math.max(dp(1.5f), pitch * 0.55f);
        float radius = barWidth / 2f, centerY = h / 2f, minimum = dp(2f);
        for (int i = 0; i < shape.length; i++) {
            // The 2 dp minimum keeps silent bars visible on short views.
            float barHeight = Math.max(minimum, h * shape[i]);
            float left = i * pitch + (pitch - barWidth) / 2f;
            canvas.drawRoundRect(left, centerY - barHeight / 2f, left + barWidth,
                    centerY + barHeight / 2f, radius, radius, paint);
        }
    }

    private float dp(float value) { return value * density; }
}
