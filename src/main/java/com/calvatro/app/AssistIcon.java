/*
 * Draws a fixed set of outline icons, each described in a 24-by-24 unit space and scaled to the
 * view's size at draw time. `of` builds a square View from a size in dp. Its onDraw sets up a
 * rounded, anti-aliased stroke paint in the given colour, scales the canvas so 24 units span the
 * shorter side, and hands off to `draw`. `draw` picks the glyph by its integer id and issues line,
 * circle, path and arc calls straight onto that scaled canvas. An id with no case draws nothing.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A small set of line icons drawn with plain Android vector calls on a 24-unit grid.
 */
final class AssistIcon {
    /**
     * Each value matches exactly one case label in `draw`, so adding an icon needs both a new
     * distinct constant and a new case; the values must stay distinct for the switch to compile.
     */
    static final int PLUS = 1, SEND = 2, CAMERA = 3, PHOTO = 4, FILE = 5, FOLDER = 6,
            SCREEN = 7, CHAT = 8, MIC = 9, CLOSE = 10, CHECK = 11, GEAR = 12,
            SKILLS = 13, MINIMISE = 14, PEN = 15, SERVER = 16, STOP = 17, SEARCH = 18,
            PHONE = 19, POINTER = 20, MEMORY = 21, VOICE = 22, LOCK = 23, ATTACH = 24;

    private AssistIcon() {}

    /**
     * The dp size is turned into pixels once, when the view is created: 20 dp at density 2.75
     * gives round(55.0) = 55 px. The colour and glyph are captured by the anonymous view and stay
     * fixed for its life.
     */
    static View of(final Context c, final int glyph, final int colour, float dp) {
        int px = Math.round(dp * c.getResources().getDisplayMetrics().density);
        View v = new View(c) {
            @Override protected void onDraw(Canvas canvas) {
                // The shorter side is used so a non-square view still shows the whole glyph,
                // anchored at the top-left since nothing is translated. Before layout the size is
                // 0 and nothing is drawn.
                float size = Math.min(getWidth(), getHeight());
                if (size <= 0f) return;
                // Saving and restoring around the scale keeps it from affecting any later drawing
                // on the same canvas.
                canvas.save();
                // A 55 px view gives s = 55 / 24 ≈ 2.29. The stroke width of 1.9 is scaled along
                // with the canvas, so it ends up about 4.4 px wide.
                float s = size / 24f;
                canvas.scale(s, s);
                // A fresh paint is built on every frame. Round caps and joins let separate
                // segments meet cleanly where they share an end point, as at the tip of SEND.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(colour);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.9f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                AssistIcon.draw(canvas, p, glyph);
                canvas.restore();
            }
        };
        // The size is set as a px-by-px square of LinearLayout params, so it takes effect when the
        // view is added to a LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return v;
    }

    /**
     * Expects a canvas already scaled so one unit is a twenty-fourth of the icon, and a stroke
     * paint from the caller. Coordinates stay roughly within 2.5 to 21.5 so the stroke width does
     * not clip at the edges. Only STOP changes the paint's style, and it puts it back before
     * returning.
     */
    static void draw(Canvas c, Paint p, int g) {
        switch (g) {
        case PLUS:
            c.drawLine(12f, 5.5f, 12f, 18.5f, p);
            c.drawLine(5.5f, 12f, 18.5f, 12f, p);
            break;
        case SEND:
            // A vertical shaft plus two arms meeting at the tip (12, 5.5) form an upward arrow.
            c.drawLine(12f, 19f, 12f, 5.5f, p);
            c.drawLine(5.8f, 11.6f, 12f, 5.5f, p);
            c.drawLine(18.2f, 11.6f, 12f, 5.5f, p);
            break;
        case CAMERA: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(3f, 7f, 21f, 20f), 3.2f, 3.2f, Path.Direction.CW);
            c.drawPath(pp, p);
            // Three segments draw the raised top sitting on the body's upper edge at y = 7.
            c.drawLine(8.2f, 7f, 9.6f, 4.4f, p);
            c.drawLine(9.6f, 4.4f, 14.4f, 4.4f, p);
            c.drawLine(14.4f, 4.4f, 15.8f, 7f, p);
            c.drawCircle(12f, 13.4f, 3.4f, p);
            break; }
        case PHOTO: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(3f, 4.6f, 21f, 19.4f), 3f, 3f, Path.Direction.CW);
            c.drawPath(pp, p);
            // A zig-zag skyline runs across the lower part of the frame, with a small circle above
            // it.
            c.drawLine(3.6f, 17.4f, 9.4f, 11.4f, p);
            c.drawLine(9.4f, 11.4f, 14.4f, 16.6f, p);
            c.drawLine(14.4f, 16.6f, 17f, 14f, p);
            c.drawLine(17f, 14f, 20.4f, 17.4f, p);
            c.drawCircle(16.6f, 9f, 1.6f, p);
            break; }
        case FILE: {
            Path pp = new Path();
            // The outline cuts the top-right corner from (14, 3) to (18.5, 7.5); the two lines
            // after it draw the fold, and the last two are text rules.
            pp.moveTo(6.5f, 3f); pp.lineTo(14f, 3f); pp.lineTo(18.5f, 7.5f); pp.lineTo(18.5f, 21f);
            pp.lineTo(6.5f, 21f); pp.close();
            c.drawPath(pp, p);
            c.drawLine(14f, 3f, 14f, 7.5f, p);
            c.drawLine(14f, 7.5f, 18.5f, 7.5f, p);
            c.drawLine(9.5f, 12.5f, 15.5f, 12.5f, p);
            c.drawLine(9.5f, 16f, 15.5f, 16f, p);
            break; }
        case FOLDER: {
            Path pp = new Path();
            pp.moveTo(3f, 6.5f); pp.lineTo(9.6f, 6.5f); pp.lineTo(12f, 9.2f); pp.lineTo(21f, 9.2f);
            pp.lineTo(21f, 19f); pp.lineTo(3f, 19f); pp.close();
            c.drawPath(pp, p);
            break; }
        case SCREEN: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(3f, 4.5f, 21f, 16.5f), 2.6f, 2.6f, Path.Direction.CW);
            c.drawPath(pp, p);
            c.drawLine(9f, 20.4f, 15f, 20.4f, p);
            c.drawLine(12f, 16.5f, 12f, 20.4f, p);
            break; }
        case CHAT: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(3f, 4.5f, 21f, 17f), 4.4f, 4.4f, Path.Direction.CW);
            // The tail is added to the same path as a second, unclosed contour, so one drawPath
            // strokes both the bubble and its open tail.
            pp.moveTo(8.2f, 17f); pp.lineTo(8.2f, 21f); pp.lineTo(12.4f, 17f);
            c.drawPath(pp, p);
            break; }
        case MIC: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(9.2f, 3f, 14.8f, 12.4f), 2.8f, 2.8f, Path.Direction.CW);
            c.drawPath(pp, p);
            RectF r = new RectF(5.4f, 6.4f, 18.6f, 16.4f);
            // On Android, addArc from 0 sweeping 180 degrees runs clockwise from the right side
            // through the bottom. This gives the U-shaped holder under the capsule.
            Path arc = new Path(); arc.addArc(r, 0f, 180f); c.drawPath(arc, p);
            c.drawLine(12f, 16.4f, 12f, 20.6f, p);
            c.drawLine(8.6f, 20.6f, 15.4f, 20.6f, p);
            break; }
        case CLOSE:
            c.drawLine(6.4f, 6.4f, 17.6f, 17.6f, p);
            c.drawLine(17.6f, 6.4f, 6.4f, 17.6f, p);
            break;
        case CHECK:
            c.drawLine(5.4f, 12.6f, 10.2f, 17.2f, p);
            c.drawLine(10.2f, 17.2f, 18.6f, 6.8f, p);
            break;
        case GEAR:
            c.drawCircle(12f, 12f, 4.6f, p);
            c.drawCircle(12f, 12f, 1.7f, p);
            // Eight teeth are spaced every 45 degrees, running from the ring at radius 4.6 out to
            // 8.2. For i = 2, a is 90 degrees, cos ≈ 0 and sin = 1, so that tooth runs from (12,
            // 16.6) to (12, 20.2).
            for (int i = 0; i < 8; i++) {
                double a = Math.toRadians(i * 45);
                float x1 = (float)Math.cos(a), y1 = (float)Math.sin(a);
                c.drawLine(12f + x1 * 4.6f, 12f + y1 * 4.6f, 12f + x1 * 8.2f, 12f + y1 * 8.2f, p);
            }
            break;
        case SKILLS: {
            Path star = new Path();
            star.moveTo(12f, 3f);
            // Each quad's control point is pulled in toward the centre, which makes the four sides
            // concave and gives a four-pointed star.
            star.quadTo(13.6f, 10.4f, 21f, 12f);
            star.quadTo(13.6f, 13.6f, 12f, 21f);
            star.quadTo(10.4f, 13.6f, 3f, 12f);
            star.quadTo(10.4f, 10.4f, 12f, 3f);
            star.close();
            c.drawPath(star, p);
            break; }
        case MINIMISE:
            // Two inward-pointing corner arrows, each a diagonal with two short arms at its inner
            // end.
            c.drawLine(20.4f, 3.6f, 13.8f, 10.2f, p);
            c.drawLine(13.8f, 10.2f, 19.4f, 10.2f, p);
            c.drawLine(13.8f, 10.2f, 13.8f, 4.6f, p);
            c.drawLine(3.6f, 20.4f, 10.2f, 13.8f, p);
            c.drawLine(10.2f, 13.8f, 4.6f, 13.8f, p);
            c.drawLine(10.2f, 13.8f, 10.2f, 19.4f, p);
            break;
        case PEN: {
            Path pp = new Path();
            pp.moveTo(4.4f, 19.6f); pp.lineTo(6.1f, 14.2f); pp.lineTo(16.3f, 4f);
            pp.lineTo(20f, 7.7f); pp.lineTo(9.8f, 17.9f); pp.close();
            c.drawPath(pp, p);
            c.drawLine(6.1f, 14.2f, 9.8f, 17.9f, p);
            break; }
        case SERVER: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(3f, 4.4f, 21f, 10.4f), 2.4f, 2.4f, Path.Direction.CW);
            c.drawPath(pp, p);
            // The path is reset so the second rack unit is drawn alone; without the reset the
            // first rectangle would be stroked again.
            pp.reset();
            pp.addRoundRect(new RectF(3f, 13.6f, 21f, 19.6f), 2.4f, 2.4f, Path.Direction.CW);
            c.drawPath(pp, p);
            c.drawCircle(7.2f, 7.4f, 1.05f, p);
            c.drawCircle(7.2f, 16.6f, 1.05f, p);
            break; }
        case STOP: {
            // Filled for this one glyph only; the stroke style is restored afterwards.
            Paint.Style was = p.getStyle();
            p.setStyle(Paint.Style.FILL);
            Path pp = new Path();
            pp.addRoundRect(new RectF(7f, 7f, 17f, 17f), 2.6f, 2.6f, Path.Direction.CW);
            c.drawPath(pp, p);
            p.setStyle(was);
            break; }
        case SEARCH:
            // At 45 degrees the lens edge lies at 10.6 + 5.8 × 0.707 ≈ 14.7, so a handle starting
            // at (14.8, 14.8) meets the ring.
            c.drawCircle(10.6f, 10.6f, 5.8f, p);
            c.drawLine(14.8f, 14.8f, 20.2f, 20.2f, p);
            break;
        case PHONE: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(5.5f, 2.5f, 18.5f, 21.5f), 3f, 3f, Path.Direction.CW);
            c.drawPath(pp, p);
            c.drawLine(10.6f, 18.4f, 13.4f, 18.4f, p);
            // These are the top-left corners of 2.8-unit rounded squares, giving a 2-by-2 grid
            // drawn in outline.
            float[][] dots = {{8.6f, 6.4f}, {12.6f, 6.4f}, {8.6f, 10.4f}, {12.6f, 10.4f}};
            for (float[] d : dots) {
                Path dot = new Path();
                dot.addRoundRect(new RectF(d[0], d[1], d[0] + 2.8f, d[1] + 2.8f), 0.8f, 0.8f, Path.Direction.CW);
                c.drawPath(dot, p);
            }
            break; }
        case POINTER: {
            Path pp = new Path();
            pp.moveTo(5f, 4f); pp.lineTo(5f, 17.6f); pp.lineTo(8.8f, 14f); pp.lineTo(11.4f, 19.8f);
            pp.lineTo(13.8f, 18.7f); pp.lineTo(11.2f, 13f); pp.lineTo(16.4f, 13f); pp.close();
            c.drawPath(pp, p);
            c.drawCircle(18.6f, 5.4f, 2.2f, p);
            break; }
        case MEMORY: {
            Path pp = new Path();
            pp.moveTo(6.5f, 3.5f); pp.lineTo(17.5f, 3.5f); pp.lineTo(17.5f, 20.5f);
            pp.lineTo(12f, 16.4f); pp.lineTo(6.5f, 20.5f); pp.close();
            c.drawPath(pp, p);
            c.drawLine(9.6f, 8.4f, 14.4f, 8.4f, p);
            break; }
        case VOICE: {
            c.drawCircle(5.4f, 12f, 1.4f, p);
            // Three arcs are centred on the dot at radii 4.2, 8.4 and 12.6, each sweeping 80
            // degrees from -40 to 40 so they open to the right. The outer arc reaches x = 5.4 +
            // 12.6 = 18.
            for (float r : new float[]{4.2f, 8.4f, 12.6f}) {
                RectF arc = new RectF(5.4f - r, 12f - r, 5.4f + r, 12f + r);
                Path path = new Path();
                path.addArc(arc, -40f, 80f);
                c.drawPath(path, p);
            }
            break; }
        case LOCK: {
            Path pp = new Path();
            pp.addRoundRect(new RectF(4.5f, 10.4f, 19.5f, 20.8f), 2.8f, 2.8f, Path.Direction.CW);
            c.drawPath(pp, p);
            Path shackle = new Path();
            shackle.moveTo(8f, 10.4f);
            shackle.lineTo(8f, 7.4f);
            // The arc starts at 180 degrees, which is (8, 7.4), exactly where the left leg ended,
            // so no joining segment is added. It sweeps over the top through (12, 3.4) down to
            // (16, 7.4), and the right leg follows.
            shackle.arcTo(new RectF(8f, 3.4f, 16f, 11.4f), 180f, 180f);
            shackle.lineTo(16f, 10.4f);
            c.drawPath(shackle, p);
            c.drawLine(12f, 14.4f, 12f, 16.8f, p);
            break; }
        case ATTACH:
            // The clip is drawn upright and then tilted 45 degrees about the centre. Its own save
            // and restore keep the rotation local to this glyph, on top of the caller's scale.
            c.save();
            c.rotate(45f, 12f, 12f);
            Path pp = new Path();
            pp.moveTo(15f, 8f);
            pp.lineTo(15f, 16.5f);
            // Outer bottom loop of radius 3, top loop of radius 2, inner bottom loop of radius 1.
            // Each arc starts where the preceding line ends (for example (15, 16.5) at angle 0),
            // so the clip is one continuous stroke.
            pp.arcTo(new RectF(9f, 13.5f, 15f, 19.5f), 0f, 180f);
            pp.lineTo(9f, 6f);
            pp.arcTo(new RectF(9f, 4f, 13f, 8f), 180f, 180f);
            pp.lineTo(13f, 15.5f);
            pp.arcTo(new RectF(11f, 14.5f, 13f, 16.5f), 0f, 180f);
            pp.lineTo(11f, 8f);
            c.drawPath(pp, p);
            c.restore();
            break;
        // Unknown ids leave the view blank rather than failing.
        default:
            break;
        }
    }
}
