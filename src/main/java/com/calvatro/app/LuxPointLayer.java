/*
 * Shows a captured screenshot as an overlay where the user taps an element, circles an area with a
 * drawn stroke, or drags the edges of the current selection, and reports the result as Pick
 * objects in screenshot pixels. Every touch and draw first calls measureMapping, which rebuilds
 * the shared scale, ox, oy and toView mapping between view and image coordinates, either
 * letterboxed between the top and bottom clearances or laid over the window. show must be called
 * before touches do anything, and the picks list holds at most one entry because add replaces it.
 * marked and closeUp then turn the selection into bitmaps.
 */
package com.calvatro.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draw ring in view pixels biến screenshot thành point context. */
final class LuxPointLayer extends View {

    /**
     * Receives a fresh copy of the pick list after every add, toggle-off, removal, clear and
     * finished resize, so the receiver cannot change the layer's own list.
     */
    interface Listener { void onPicked(List<Pick> picks); }

    /** Một điểm lux: ô vuông... hoặc vòng khoanh vùng. */
    static final class Pick {
        /**
         * Bounds in screenshot pixels, not view pixels; drawing maps them through toView, while
         * marked and closeUp use them as they are.
         */
        final Rect rect = new Rect();
        String label = "";
        String role = "";
        /**
         * For a tapped element this holds just that element; for regions and resized picks it is
         * refilled from map.within on the current rect.
         */
        List<ScreenMap.Element> inside = new ArrayList<>();
        /** true = vòng khoanh VÙNG (lux đọc được mọi thứ bên trong), rect = vùng đó. */
        boolean region;

        /** Câu mô tả cho chat input. */
        String describe() {
            // Regions describe their corner coordinates and contents; other picks describe their
            // role, label and centre point.
            StringBuilder s = new StringBuilder();
            if (region) {
                s.append("a circled area (").append(rect.left).append(',').append(rect.top)
                        .append(" to ").append(rect.right).append(',').append(rect.bottom).append(')');
                if (!inside.isEmpty()) {
                    s.append(" containing: ");
                    int n = 0;
                    for (ScreenMap.Element e : inside) {
                        // n counts appended elements, so the separator goes before every item but
                        // the first and the loop stops after the twelfth.
                        if (n++ > 0) s.append(" | ");
                        s.append(e.role).append(" \"").append(BrainLink.clip(e.label, 120)).append('"');
                        if (n >= 12) break;
                    }
                }
                return s.toString();
            }
            s.append(role.isEmpty() ? "the spot" : "the " + role);
            if (!label.isEmpty()) s.append(" \"").append(BrainLink.clip(label, 200)).append('"');
            s.append(" at ").append(rect.centerX()).append(',').append(rect.centerY());
            return s.toString();
        }

        /** Nhãn ngắn cho chip. */
        String chip() {
            // Precedence is label, then the first contained element for regions, then role;
            // regions made by settled have an empty label, so they fall through to the contents.
            if (!label.isEmpty()) return BrainLink.clip(label, 28);
            if (region) return inside.isEmpty() ? "Circled area" : BrainLink.clip(inside.get(0).label, 24) + "…";
            return role.isEmpty() ? "This spot" : role;
        }
    }

    /**
     * Display density, used to turn dp sizes into view pixels; dividing by scale turns them
     * further into image pixels.
     */
    private final float density;
    private final List<Pick> picks = new ArrayList<>();
    private Bitmap shot; // ảnh màn đã chụp
    private ScreenMap map;
    private Listener listener;

    /** Affine ảnh→view, tính lại trong measureMapping. */
    private final Matrix toView = new Matrix();
    /**
     * View point = image point * scale + (ox, oy); sx and sy invert this, and toView holds the
     * same mapping as a Matrix for drawing.
     */
    private float scale = 1, ox, oy; // toán tọa độ cầm tay (pair với toView)

    /** Khoảng chừa trên và dưới view (thanh chat, bàn phím) — lux đặt ảnh giữa phần còn lại. */
    private float clearTop, clearBottom;
    private ValueAnimator fitAnim;

    /* Cú nhấc → "lux đang nhìn màn này": wash giảm + quét ánh kim + viền gợi ý. */
    private long entered;

    private final Paint shimmer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dim = new Paint();
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backdrop = new Paint();
    private final Paint frameEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Left empty when the mapping is not letterboxed; onDraw uses that to choose between drawing
     * full-bleed and drawing rounded with a backdrop.
     */
    private final RectF frame = new RectF(); // vùng hình thật trên view (letterbox)
    private final android.graphics.Path frameClip = new android.graphics.Path(); // reuse: KHÔNG new/frame

    private final Path lasso = new Path();
    private final List<float[]> lassoPoints = new ArrayList<>();
    private boolean drawing;

    /* >>> Kéo một viền để nới ô: chạm xuống gần ô đang chọn (trong vòng GRAB_DP) sẽ
       cầm viền gần nhất để resize; chạm xa ô thì vẫn là chạm/vẽ bình thường. <<< */
    private static final float GRAB_DP = 26f;   // mép bắt được viền để kéo
    private static final float MIN_PICK_DP = 44f; // kích thước tối thiểu ô nới (ngón tay)
    private static final int EDGE_LEFT = 1, EDGE_TOP = 2, EDGE_RIGHT = 4, EDGE_BOTTOM = 8;
    private float resizeDownX, resizeDownY;      // điểm chạm khởi đầu
    private boolean resizing; private int resizeEdges;
    private final Rect resizeFrom = new Rect();  // tọa độ ảnh lúc cầm
    private Pick resizePick;

    LuxPointLayer(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        dim.setColor(0x40000000);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2.5f * density);
        hint.setStyle(Paint.Style.STROKE);
        hint.setStrokeWidth(1f * density);
        hint.setColor(0xFFF0B429);
        pickPaint.setStyle(Paint.Style.STROKE);
        pickPaint.setStrokeWidth(3f * density);
        pickFill.setColor(0x26F0B429);
        lassoPaint.setStyle(Paint.Style.STROKE);
        lassoPaint.setStrokeWidth(4f * density);
        lassoPaint.setStrokeCap(Paint.Cap.ROUND);
        lassoPaint.setStrokeJoin(Paint.Join.ROUND);
        lassoPaint.setColor(0xFFF0B429);
        handleRim.setColor(0xCC0B1020);
        handle.setColor(0xFFF0B429);
        backdrop.setColor(0xFF070B18); // đáy tối sau ảnh bo tròn
        frameEdge.setStyle(Paint.Style.STROKE);
        frameEdge.setStrokeWidth(1.5f * density);
        frameEdge.setColor(0x55F0B429); // viền vàng mở — ranh giới khung màn
    }


    /** Đặt khoảng chừa trên/dưới của view (chat trên, bàn phím dưới).
     *  Đã có ảnh và đang hiện thì trượt dần trong 180ms, không thì đặt ngay. */
    void fitBetween(int top, int bottom) {
        final float fa = clearTop, fb = clearBottom;
        // Changes under one pixel on both sides are ignored so repeated layout calls do not
        // restart the animation.
        if (Math.abs(fa - top) < 1 && Math.abs(fb - bottom) < 1) return;
        if (fitAnim != null) fitAnim.cancel();
        // The jump is immediate when nothing is on screen yet or when both clearances were zero,
        // so the first fit does not slide in from a full-window layout.
        if (shot == null || getVisibility() != VISIBLE || (fa == 0 && fb == 0)) {
            clearTop = top; clearBottom = bottom; invalidate(); return; // chưa có hình → đặt ngay
        }
        // fa and fb are captured before any running animation is cancelled, so a new slide starts
        // from the current in-between values and not from the old targets.
        fitAnim = ValueAnimator.ofFloat(0f, 1f);
        fitAnim.setDuration(180);
        fitAnim.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            clearTop = fa + (top - fa) * f;
            clearBottom = fb + (bottom - fb) * f;
            invalidate();
        });
        fitAnim.start();
    }

    /**
     * Any nonzero clearance switches measureMapping to the letterboxed layout.
     */
    boolean fitted() { return clearTop > 0 || clearBottom > 0; }

    /** Bắt đầu soi: gắn screenshot + map. */
    void show(Bitmap screenshot, ScreenMap m, Listener l) {
        // entered starts the clock for the intro shimmer and element hints in onDraw.
        shot = screenshot; map = m; listener = l; entered = SystemClock.uptimeMillis();
        invalidate();
    }

    void setMap(ScreenMap m) { map = m; invalidate(); }

    /**
     * Returns a copy so callers and listeners cannot change the internal list.
     */
    List<Pick> picks() { return new ArrayList<>(picks); }

    /** Gỡ riêng một mục — không xóa mục khác. */
    void remove(Pick p) {
        picks.remove(p);
        // Resize state is reset so an edge drag in progress cannot keep changing a pick that is
        // gone.
        resizing = false; resizePick = null; resizeEdges = 0;
        invalidate();
        if (listener != null) listener.onPicked(picks());
    }

    /** Xóa hết mục đã khoanh — screenshot + lưới map giữ nguyên để user soi tiếp. */
    void clearPicks() {
        picks.clear();
        invalidate();
        if (listener != null) listener.onPicked(picks());
    }

    boolean hasShot() { return shot != null; }
    Bitmap shot() { return shot; }

    private void measureMapping() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Worked example: view 1080x2400, clearTop 200, clearBottom 900, shot 1080x2400 gives
        // clearH 1300, scale = min(1, 0.5417) = 0.5417, image 585x1300, ox = 247.5, oy = 200.
        if (fitted() && shot != null && shot.getWidth() > 0 && shot.getHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // Thanh chat trên bàn phím đè lên màn: lux đặt vào VÙNG CÒN LẠI, ở giữa.
            float clearH = Math.max(1, getHeight() - clearTop - clearBottom);
            scale = Math.min(getWidth() / (float) shot.getWidth(),
                    clearH / (float) shot.getHeight());
            ox = (getWidth() - shot.getWidth() * scale) / 2f;
            oy = clearTop + (clearH - shot.getHeight() * scale) / 2f;
            frame.set(ox, oy, ox + shot.getWidth() * scale, oy + shot.getHeight() * scale);
        } else {
            // Cầm tay: ảnh phủ toàn bộ decor của cửa sổ, căn góc trên-trái màn hình;
            // tỉ lệ = rộng decor / rộng ảnh, chênh dưới 2% coi như 1.
            scale = shot == null || shot.getWidth() == 0 ? 1f
                    : getRootView().getWidth() / (float) shot.getWidth();
            // For example, a 1060 px wide root over a 1080 px shot gives 0.981, which is within 2%
            // and snaps to 1, keeping pixels one to one.
            if (shot != null && Math.abs(scale - 1f) < 0.02f) scale = 1f;
            // Negative screen offsets make image pixel (0,0) line up with the top-left of the
            // screen, whatever the view's own position is.
            ox = -loc[0];
            oy = -loc[1];
            frame.setEmpty();
        }
        toView.reset();
        toView.setScale(scale, scale);
        toView.postTranslate(ox, oy);
    }

    private float sx(float vx) { return (vx - ox) / scale; }
    private float sy(float vy) { return (vy - oy) / scale; }

    private boolean onPicture(float vx, float vy) {
        float px = sx(vx), py = sy(vy);
        // The bounds are inclusive, so a touch on the far edge still counts as on the picture.
        return px >= 0 && py >= 0 && px <= shotW() && py <= shotH();
    }

    private RectF toView(Rect r) {
        RectF out = new RectF(r);
        toView.mapRect(out);
        return out;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a screenshot the gesture is not consumed, so touches reach whatever lies
        // beneath.
        if (shot == null) return false;
        // Remapped on every event because the clearances may be animating between events.
        measureMapping();
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x; downY = y;
                drawing = false;
                // A new gesture always starts clean: no lasso, no resize and no drawing mode.
                resizing = false; resizeEdges = 0; resizePick = null;
                lasso.reset();
                lassoPoints.clear();
                lasso.moveTo(x, y);
                lassoPoints.add(new float[]{x, y});
                int edges = edgesAt(x, y);
                if (edges != 0) {                  // chạm đúng viền → cầm để nới, miễn bút vẽ
                    // edgesAt only returns nonzero when picks is not empty, so get(0) is the
                    // single live pick.
                    resizePick = picks.get(0);
                    resizeEdges = edges;
                    resizing = true;
                    resizeFrom.set(resizePick.rect);
                    resizeDownX = x; resizeDownY = y;
                    hover = null; hoverX = hoverY = -1f;
                    invalidate();
                    return true;
                }
                hoverAt(x, y); // hiện cảm ứng
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (resizing) { dragEdge(x, y); return true; }
                // Once the finger strays more than 28dp from the down point (84 px at density 3),
                // the gesture becomes a drawn circle for the rest of the stroke and never turns
                // back into a tap.
                if (!drawing && Math.hypot(x - downX, y - downY) > 28f * density) drawing = true;
                lasso.lineTo(x, y);
                lassoPoints.add(new float[]{x, y});
                // Hover feedback follows the finger only while the gesture could still be a tap.
                if (!drawing) hoverAt(x, y); else hover = null;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (resizing) {
                    // Moves of 6dp or less count as a tap on the edge handle, not a resize.
                    boolean moved = Math.hypot(x - resizeDownX, y - resizeDownY) > 6f * density;
                    Pick p = resizePick;
                    resizing = false; resizeEdges = 0; resizePick = null;
                    if (p != null && moved) {
                        // Only a real resize re-reads the contents and notifies the listener;
                        // during the drag, dragEdge only redrew.
                        settled(p);
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        if (listener != null) listener.onPicked(picks());
                    } else if (p != null) commitAt(x, y); // bấm hụt vào viền: vẫn là 1 cú chạm → ô
                    drawing = false;
                    lasso.reset();
                    hover = null; hoverX = hoverY = -1f;
                    invalidate();
                    return true;
                }
                // Nét đi xa quá 28dp = khoanh vùng (theo khung bao của nét); ngắn hơn = chạm.
                if (drawing) circled(); else commitAt(x, y);
                drawing = false;
                lasso.reset();
                hover = null; hoverX = hoverY = -1f;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                if (resizing && resizePick != null) resizePick.rect.set(resizeFrom); // hủy → trả rect cũ
                resizing = false; resizeEdges = 0; resizePick = null;
                lasso.reset();
                hover = null; hoverX = hoverY = -1f;
                invalidate();
                return true;
        }
        return true;
    }

    /* ===== Kéo viền để nới ô ===== */

    /** Ô ĐANG SỐNG = pick duy nhất (một ô tới một lượt). */
    private RectF pickView() {
        if (picks.isEmpty()) return null;
        RectF r = toView(picks.get(0).rect);
        r.inset(-5f * density, -5f * density);
        return r;
    }

    /** Bit viền chạm vào, 0 = chạm xa ô (= tap/vẽ bình thường). */
    private int edgesAt(float vx, float vy) {
        RectF r = pickView();
        if (r == null) return 0;
        float grab = GRAB_DP * density;
        // Anything beyond the outline plus the grab margin (78 px at grab 26dp, density 3) returns
        // 0 and so stays a normal tap or circle.
        boolean near = vx >= r.left - grab && vx <= r.right + grab
                && vy >= r.top - grab && vy <= r.bottom + grab;
        if (!near) return 0;
        int edges = 0;
        // A corner touch sets two bits, for example LEFT|TOP, so both edges move together.
        if (Math.abs(vx - r.left) <= grab) edges |= EDGE_LEFT;
        if (Math.abs(vx - r.right) <= grab) edges |= EDGE_RIGHT;
        if (Math.abs(vy - r.top) <= grab) edges |= EDGE_TOP;
        if (Math.abs(vy - r.bottom) <= grab) edges |= EDGE_BOTTOM;
        if (edges != 0) return edges;
        // chạm sâu trong lòng ô: cầm viền gần nhất.
        float dl = Math.abs(vx - r.left), dr = Math.abs(vx - r.right);
        float dt = Math.abs(vy - r.top), db = Math.abs(vy - r.bottom);
        float m = Math.min(Math.min(dl, dr), Math.min(dt, db));
        // A touch deep inside a large pick grabs the nearest edge; ties go to left, then right,
        // then top.
        if (m == dl) return EDGE_LEFT;
        if (m == dr) return EDGE_RIGHT;
        if (m == dt) return EDGE_TOP;
        return EDGE_BOTTOM;
    }

    private void dragEdge(float vx, float vy) {
        if (resizePick == null) return;
        // Finger movement is converted to image pixels and always applied to the rect as it was at
        // touch-down, so rounding does not add up across moves.
        float px = (vx - resizeDownX) / scale, py = (vy - resizeDownY) / scale;
        // For example, at density 3 and scale 0.5 the minimum side is 44*3/0.5 = 264 image pixels.
        int minPx = Math.round(MIN_PICK_DP * density / scale);
        Rect r = new Rect(resizeFrom);
        if ((resizeEdges & EDGE_LEFT) != 0)
            r.left = Math.max(0, Math.min(Math.round(resizeFrom.left + px), resizeFrom.right - minPx));
        if ((resizeEdges & EDGE_RIGHT) != 0)
            r.right = Math.min(shotW(), Math.max(Math.round(resizeFrom.right + px), r.left + minPx));
        if ((resizeEdges & EDGE_TOP) != 0)
            r.top = Math.max(0, Math.min(Math.round(resizeFrom.top + py), resizeFrom.bottom - minPx));
        if ((resizeEdges & EDGE_BOTTOM) != 0)
            r.bottom = Math.min(shotH(), Math.max(Math.round(resizeFrom.bottom + py), r.top + minPx));
        resizePick.rect.set(r);
        invalidate();
    }

    /** Ô vừa nới xong: kích thước MỚI là sự thật — soi lại mục gì nằm trong. */
    private void settled(Pick p) {
        if (p.region) {
            if (map != null) p.inside = map.within(p.rect);
            invalidate();
            return;
        }
        // An element pick keeps its name only while every element it held still lies wholly inside
        // the resized rect; an empty inside list also counts as losing the name.
        boolean keepLabel = !p.inside.isEmpty();
        for (ScreenMap.Element k : p.inside) {
            if (!p.rect.contains(k.bounds)) keepLabel = false;
        }
        if (keepLabel) {
            if (map != null) p.inside = map.within(p.rect);
        } else {
            // nới vượt mục cũ → lux không được tự tin gọi tên nó nữa: thành VÙNG,
            // mục bên trong vẫn cấp nguyên văn kèm rect.
            p.region = true;
            p.label = "";
            p.role = "";
            p.inside = map == null ? new ArrayList<>() : map.within(p.rect);
        }
        invalidate();
    }

    private ScreenMap.Element hover;
    private float hoverX = -1, hoverY = -1;

    void hoverAt(float vx, float vy) {
        measureMapping();
        hoverX = vx; hoverY = vy;
        // Hover lookup uses image coordinates, and map.at decides which element, if any, is under
        // the point.
        hover = map == null ? null : map.at(sx(vx), sy(vy));
        invalidate();
    }

    void commitAt(float vx, float vy) {
        measureMapping();
        // Taps in the letterbox margins, outside the image, are ignored.
        if (!onPicture(vx, vy)) return;
        float px = sx(vx), py = sy(vy);
        // chạm lại vào ô đã chọn = bỏ chọn
        for (int i = picks.size() - 1; i >= 0; i--) {
            // Only element and spot picks toggle off when tapped again; tapping inside a circled
            // region creates a new pick instead.
            if (picks.get(i).rect.contains((int) px, (int) py) && !picks.get(i).region) {
                picks.remove(i);
                invalidate();
                if (listener != null) listener.onPicked(picks());
                return;
            }
        }
        Pick p = new Pick();
        ScreenMap.Element el = map == null ? null : map.at(px, py);
        // Không có mục / mục quá lớn (>60% màn = gần nguyên khung) → coi như trống,
        // rơi xuống ô cảm-ứng.
        if (el != null && (long) el.bounds.width() * el.bounds.height()
                < (long) shotW() * shotH() * 0.6) {
            p.rect.set(el.bounds);
            p.label = el.label;
            p.role = el.role;
            p.inside.add(el);
        } else {
            // Ô vuông cạnh 2×56dp (quy về pixel ảnh) quanh điểm chạm.
            int half = (int) (56f * density / scale);
            p.rect.set((int) px - half, (int) py - half, (int) px + half, (int) py + half);
            p.role = "spot";
        }
        add(p);
    }

    /** Điểm chạm xuống — để phân biệt chạm với vẽ. */
    private float downX, downY;

    /** Nét vừa vẽ → khoanh vùng theo khung bao của nét. */
    private void circled() {
        int n = lassoPoints.size();
        // Fewer than three points cannot describe an area, so such strokes add nothing.
        if (n < 3) return;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] p : lassoPoints) {
            minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
        }
        Pick p = new Pick();
        p.region = true;
        p.rect.set((int) sx(minX), (int) sy(minY), (int) sx(maxX), (int) sy(maxY));
        // The stroke's bounding box is clipped to the image; boxes wholly outside it or thinner
        // than 4 image pixels are dropped.
        if (!p.rect.intersect(0, 0, shotW(), shotH()) || p.rect.width() < 4 || p.rect.height() < 4) return;
        if (map != null) p.inside = map.within(p.rect);
        add(p);
    }

    private void add(Pick p) {
        // Clearing first keeps the single-pick rule that pickView and edgesAt depend on.
        picks.clear();
        picks.add(p);
        resizing = false; resizePick = null; resizeEdges = 0;
        invalidate();
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (listener != null) listener.onPicked(picks());
    }

    /**
     * Falls back to view size before a screenshot is set, keeping bounds checks defined.
     */
    private int shotW() { return shot == null ? getWidth() : shot.getWidth(); }
    private int shotH() { return shot == null ? getHeight() : shot.getHeight(); }

    private void edgeDot(Canvas c, float cx, float cy, float r) {
        // The rim circle is 1.5dp wider and drawn first, so it shows as an outline around the
        // handle.
        c.drawCircle(cx, cy, r + 1.5f * density, handleRim);
        c.drawCircle(cx, cy, r, handle);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (shot == null) return;
        measureMapping();
        if (!frame.isEmpty()) {
            // Ảnh CO VỀ ranh giới khung hình thật, bo góc, trên nền tối.
            c.drawRect(0, 0, getWidth(), getHeight(), backdrop);
            float r = 14f * density;
            frameClip.reset();
            // The path is reused on every frame instead of allocating a new one while animating.
            frameClip.addRoundRect(frame, r, r, android.graphics.Path.Direction.CW);
            c.save();
            c.clipPath(frameClip);
            c.drawBitmap(shot, toView, null);
            c.drawRect(frame, dim); // phủ tối phần ảnh
            c.restore();
            c.drawRoundRect(frame, r, r, frameEdge);
        } else {
            c.drawBitmap(shot, toView, null);
            c.drawRect(0, 0, getWidth(), getHeight(), dim);
        }
        // Example of the sweep: at t = 450 ms on a 2400 px view, band = 840 and y = -840 +
        // 4080*0.5 = 1200, so the band is centred on screen; it travels from fully above to fully
        // below.
        long t = SystemClock.uptimeMillis() - entered;
        boolean animating = false;
        if (t < 900) {
            // Quét ánh kim: một dải sáng lướt từ trên xuống trong 900ms đầu.
            float h = getHeight();
            float band = 0.35f * h;
            float y = -band + (h + band * 2) * (t / 900f);
            shimmer.setShader(new LinearGradient(0, y - band, 0, y + band,
                    new int[]{0x00F0B429, 0x33F0B429, 0x55F6CF6A, 0x00F6CF6A}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, getWidth(), getHeight(), shimmer);
            animating = true;
        }
        if (t < 1800 && map != null) {
            // Viền gợi ý các mục có chữ hoặc bấm được trên màn.
            float fade = t < 400 ? t / 400f : 1f - (t - 400) / 1400f;
            hint.setAlpha((int) (110 * Math.max(0, fade)));
            for (ScreenMap.Element e : map.elements) {
                if (e.label.isEmpty() && !e.clickable) continue;
                c.drawRoundRect(toView(e.bounds), 8f * density, 8f * density, hint);
            }
            animating = true;
        }
        // Pulses between 0 and 1 with a period of about 1.63 s (2π × 260 ms), so the hover
        // outline's alpha moves between 200 and 255.
        float breathe = (float) (0.5 + 0.5 * Math.sin(SystemClock.uptimeMillis() / 260.0));
        if (hover != null) {
            RectF v = toView(hover.bounds);
            v.inset(-4 * density, -4 * density);
            // viền phát sáng vàng đậm→vàng nhạt
            outline.setShader(new LinearGradient(v.left, v.top, v.right, v.bottom,
                    0xFFF0B429, 0xFFF6CF6A, Shader.TileMode.CLAMP));
            outline.setAlpha(200 + (int) (55 * breathe));
            c.drawRoundRect(v, 12f * density, 12f * density, outline);
            animating = true;
        } else if (hoverX >= 0) {
            outline.setShader(null);
            outline.setColor(0xFFF0B429);
            c.drawCircle(hoverX, hoverY, 40f * density, outline);
        }
        // Picks are hidden while a circle is being drawn so the stroke is not cluttered.
        if (!drawing) {
            for (Pick p : picks) {
                RectF v = toView(p.rect);
                v.inset(-5 * density, -5 * density);
                float rad = p.region ? 18f * density : 12f * density;
                c.drawRoundRect(v, rad, rad, pickFill);
                // Viền vàng→xanh lá, cùng tông với hover; 4 chấm giữa cạnh là tay nắm để kéo nới.
                pickPaint.setShader(new LinearGradient(v.left, v.top, v.right, v.bottom,
                        new int[]{0xFFF0B429, 0xFFF6CF6A, 0xFF5FD18A}, null, Shader.TileMode.MIRROR));
                // The handles are drawn at the same points edgesAt grabs around, and they grow
                // while a drag is in progress.
                pickPaint.setAlpha(resizing ? 255 : 235);
                c.drawRoundRect(v, rad, rad, pickPaint);
                float cx = (v.left + v.right) / 2f, cy = (v.top + v.bottom) / 2f;
                float dr = (resizing ? 7.5f : 6f) * density;
                edgeDot(c, v.left, cy, dr);
                edgeDot(c, v.right, cy, dr);
                edgeDot(c, cx, v.top, dr);
                edgeDot(c, cx, v.bottom, dr);
            }
        }
        if (drawing) {
            lassoPaint.setShadowLayer(10f * density, 0, 0, 0xFFF0B429);
            c.drawPath(lasso, lassoPaint);
        }
        // Frames keep being scheduled only during the intro, a hover pulse or a stroke; otherwise
        // the view redraws only on invalidate.
        if (animating || drawing) postInvalidateOnAnimation();
    }

    /** Ảnh ĐÃ KHOANH — gửi lux để lux coi được cục gì mình nói tới ("ổ này", "cái kia").
     *  Khung tô = đúng rect của từng ô đã chọn. */
    Bitmap marked() {
        if (shot == null) return null;
        // Draws on a mutable copy so the screenshot shown in the layer stays unmarked.
        Bitmap out = shot.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        // The stroke scales with image width, with 4 px as the floor; a 1080 px wide shot gives 6
        // px.
        p.setStrokeWidth(Math.max(4f, out.getWidth() / 180f));
        p.setColor(0xFFFF2D9A);
        for (Pick pk : picks) {
            // Pick rects are already in image pixels, so no mapping is needed here.
            RectF r = new RectF(pk.rect);
            r.inset(-6, -6);
            c.drawRoundRect(r, 14f, 14f, p);
        }
        return out;
    }

    /** Cắt cận quanh ô đã chọn (pad = nửa cạnh dài, sàn 40px) để chữ nhỏ đọc được.
     *  null = ô nằm ngoài ảnh hoặc phần cắt quá nhỏ. */
    Bitmap closeUp(Pick p) {
        if (shot == null) return null;
        Rect r = new Rect(p.rect);
        // Example: a 200x60 pick gets pad 100 and a 400x260 crop before clipping to the image.
        int pad = Math.max(40, Math.max(r.width(), r.height()) / 2);
        r.inset(-pad, -pad);
        if (!r.intersect(0, 0, shot.getWidth(), shot.getHeight())) return null;
        if (r.width() < 8 || r.height() < 8) return null;
        // By this point the rect has been clipped to the shot, so the crop always lies within the
        // bitmap.
        return Bitmap.createBitmap(shot, r.left, r.top, r.width(), r.height());
    }
}
