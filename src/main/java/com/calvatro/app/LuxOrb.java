/*
 * Draws an animated logo in a custom View and keeps redrawing it every animation frame while it is
 * visible. Callers push the assistant's state, microphone level and speaking flag through the
 * setters. On each onDraw call the view eases five bar heights and a glow strength toward targets
 * that depend on that state. It then draws the glow, tile, bubble, bars and spark in a 512-unit
 * artwork space scaled to fit the view. Frame scheduling stops when the view is hidden or resting,
 * and the next setState, setSpeaking or setStill call starts it again through invalidate.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/** Draws the Lux logo: one blue rounded tile, one speech bubble, five slim
 *  voice bars and one yellow spark. The tile, bubble and spark keep their
 *  shape; the bars move with the assistant's state, and the whole mark
 *  glows and breathes a little. */
final class LuxOrb extends View
{
    /** The mark's own colours - do not recolour these locally. */
    static final int BLUE       = 0xFF1F86D6;   // tile, mid blue
    static final int BLUE_DEEP  = 0xFF0B2F66;   // deepest stop of the gradient
    static final int BLUE_LIGHT = 0xFF5CC8FF;   // lightest stop of the gradient
    static final int WAVE       = 0xFF1670BD;   // voice bars - deep blue on the tile

    // The artwork owns the mark; this view only scales and moves it.
    private static final float BAR_W = 24f, BAR_MAX = 86f, BAR_Y = 248f;
    /**
     * Bar centres in artwork coordinates, with the origin at the tile's top-left corner; onDraw
     * subtracts 256 to move them into the centred drawing space, so 256 lands on the tile's
     * vertical centre line.
     */
    private static final float[] BAR_X = { 176f, 216f, 256f, 296f, 336f };
    /**
     * Resting half-heights, mirrored around BAR_Y: the middle bar at 74 spans 148 units from y 174
     * to 322.
     */
    private static final float[] BAR_H = {  22f,  50f,  74f,  50f,  22f };

    private final Paint glow  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tile  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gold  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bubble = new Path(), star = new Path();

    /**
     * Live half-heights, one per BAR_X entry, cloned from BAR_H so easing never alters the resting
     * shape.
     */
    private final float[] bars;

    private String state = "idle";
    /**
     * level is the microphone level clamped to 0..1; shown is the eased glow strength that onDraw
     * carries from frame to frame.
     */
    private float level, shown;
    private boolean speaking, still;
    /**
     * last is the previous frame's time and gives dt; born fixes the zero point of the phase t
     * used by every sine wave.
     */
    private long last;
    private final long born;

    LuxOrb(Context c)
    {
        super(c);
        bars = BAR_H.clone();
        born = last = SystemClock.uptimeMillis();

        // Gradient endpoints are in centred artwork space, running diagonally from the tile's
        // top-left corner to its bottom-right corner.
        tile.setShader(new LinearGradient(-256f, -256f, 256f, 256f,
                new int[] { BLUE_LIGHT, BLUE, BLUE_DEEP },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        light.setShader(new RadialGradient(-113f, -164f, 384f,
                new int[] { 0x42FFFFFF, 0x00FFFFFF }, new float[] { 0f, 0.55f }, Shader.TileMode.CLAMP));
        white.setColor(0xFFFFFFFF);
        wave.setColor(WAVE);
        gold.setShader(new LinearGradient(80f, -200f, 204f, -76f,
                new int[] { 0xFFFFF6D6, 0xFFFFD76A, 0xFFF0A92E }, null, Shader.TileMode.CLAMP));

        // The rounded body and the triangular tail added next form one path, so both fill white in
        // a single draw.
        RectF r = new RectF(-176f, -116f, 176f, 100f);
        bubble.addRoundRect(r, 48f, 48f, Path.Direction.CW);
        bubble.moveTo(8f, 99f); bubble.lineTo(-66f, 158f); bubble.lineTo(-66f, 99f); bubble.close();

        star.moveTo(142f, -200f); star.quadTo(150.68f, -146.68f, 204f, -138f);
        star.quadTo(150.68f, -129.32f, 142f, -76f);
        star.quadTo(133.32f, -129.32f, 80f, -138f);
        star.quadTo(133.32f, -146.68f, 142f, -200f); star.close();

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    void setState(String s)     { state = s == null ? "idle" : s; invalidate(); }
    /**
     * No invalidate here: the new level is read on the next frame that is already scheduled.
     */
    void setLevel(float l)      { level = Math.max(0f, Math.min(1f, l)); }
    void setSpeaking(boolean s) { speaking = s; invalidate(); }
    void setStill(boolean s)    { still = s; invalidate(); }

    // Resting: held still while idle or waiting and not speaking, so the
    // logo stops moving.
    private boolean resting() { return still && !speaking && ("idle".equals(state) || "waiting".equals(state)); }

    @Override protected void onDraw(Canvas cv)
    {
        // dt is capped at 0.05 s, so after a long gap the bars move at most 0.05 × 14 = 0.7 of the
        // way toward their target instead of snapping onto it.
        long now = SystemClock.uptimeMillis(); float dt = Math.min(.05f, (now - last) / 1000f); last = now;
        float t = (now - born) / 1000f;

        for (int i = 0; i < 5; i++)
        {
            float tgt;
            if ("listening".equals(state))
            {
                float env = .65f + .35f * (float) Math.sin(t * 9.0 + i * 1.3);
                // Centre bars swing more than the outer ones; with level 1 and env 1 the middle
                // bar aims for 0.3 × 74 + 86 = 108.2, which the clamp below cuts to 86.
                tgt = .30f * BAR_H[i] + level * BAR_MAX * env * (i == 2 ? 1f : (i == 0 || i == 4) ? .55f : .8f);
            }
            else if (speaking)
            { tgt = BAR_H[i] * (.5f + .7f * (float) Math.abs(Math.sin(t * 7.5 + i * .9))); }
            else if ("thinking".equals(state) || "working".equals(state))
            { float sp = "thinking".equals(state) ? 4.5f : 3.0f;
              // The phase offset -i × 0.95 makes a wave travel across the bars, with heights
              // between 18 and 64; thinking runs it faster than working.
              tgt = 18f + (.5f + .5f * (float) Math.sin(t * sp - i * .95)) * 46f; }
            else if ("waiting".equals(state))
            { tgt = BAR_H[i] * (.85f + .12f * (float) Math.sin(t * 3.0)); }
            else
            { tgt = BAR_H[i] * (.78f + .22f * (float) Math.sin(t * 1.6 + i * .6)); }
            tgt = Math.max(12f, Math.min(BAR_MAX, tgt));
            // Exponential easing: at 60 fps dt is about 0.0167, so each frame closes about 23% of
            // the gap.
            bars[i] += (tgt - bars[i]) * Math.min(1f, dt * 14f);
        }

        // A tiny breath for the whole mark: a slight grow while listening,
        // a slight bob while idle.
        float target = .7f, grow = 0f, bob = 0f;
        if ("listening".equals(state)) { grow = .06f * level; target = .55f + .45f * level; }
        else if (speaking) { target = .7f; }
        else if ("thinking".equals(state)) { target = .45f + .3f * (float) Math.abs(Math.sin(t * 2.2)); }
        else if ("working".equals(state)) { target = .55f; }
        else if ("waiting".equals(state)) { target = .45f; }
        else { bob = .02f * (float) Math.sin(t * .9); target = .3f; }
        // Same easing for the glow at a slower rate of 6, about 10% of the gap per frame at 60
        // fps.
        shown += (target - shown) * Math.min(1f, dt * 6f);

        // Hidden and motionless: draw once and stop scheduling frames.
        if (resting())  { bob = 0f; System.arraycopy(BAR_H, 0, bars, 0, bars.length); shown = target; }

        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The artwork fills 80% of the shorter side; for a 400 px view sc is 400 / 512 × 0.8 =
        // 0.625, plus up to 6% while listening loudly.
        float s = Math.min(getWidth(), getHeight()), sc = (s / 512f) * .8f * (1f + grow);

        // Ground glow - the light blue, fading to nothing.
        glow.setShader(new RadialGradient(cx, cy, Math.max(1f, s * .5f),
                new int[] { LuxStyle.alpha(BLUE_LIGHT, shown * .5f),
                            LuxStyle.alpha(BLUE_LIGHT, shown * .16f), 0 },
                new float[] { 0f, .6f, 1f }, Shader.TileMode.CLAMP));
        // The shader is rebuilt every frame because its alpha stops follow shown and its size
        // follows the view.
        cv.drawCircle(cx, cy, Math.max(1f, s * .5f), glow);

        cv.save();
        // bob is scaled by the shorter side, so its 0.02 amplitude moves the mark up to 2% of that
        // side.
        cv.translate(cx, cy + bob * s);
        cv.scale(sc, sc);

        // The tile: a 512 square with corner radius 128.
        RectF rect = new RectF(-256f, -256f, 256f, 256f);
        cv.drawRoundRect(rect, 128f, 128f, tile);
        cv.drawRoundRect(rect, 128f, 128f, light);
        cv.drawPath(bubble, white);

        for (int i = 0; i < 5; i++)
        {
            float h = bars[i];
            // The 256 shift and the half-height place each bar around BAR_Y; the middle bar with h
            // 74 becomes the rectangle from (-12, -82) to (12, 66).
            rect.set(BAR_X[i] - 256f - BAR_W / 2f, BAR_Y - h - 256f, BAR_X[i] - 256f + BAR_W / 2f, BAR_Y + h - 256f);
            cv.drawRoundRect(rect, BAR_W / 2f, BAR_W / 2f, wave);
        }
        cv.drawPath(star, gold);
        cv.restore();

        // Frames chain only while the view is shown and not resting; after that, only setState,
        // setSpeaking or setStill bring motion back.
        if (isShown() && !resting()) postInvalidateOnAnimation();
    }

    static int withAlpha(int c, int a) { return (c & 0x00FFFFFF) | (a << 24); }
}
