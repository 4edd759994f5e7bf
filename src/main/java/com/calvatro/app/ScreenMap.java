/*
 * Builds a numbered, size-capped list of what is on screen and turns it into text a model can read
 * and act on. Elements come either from the live accessibility node trees (live) or from an
 * assist-structure snapshot (snapshot). Both collect raw elements, then pass them to finish, which
 * drops off-screen and duplicate clutter, sorts them into reading order, caps the list and numbers
 * it. The query methods (byId, at, within, find) then look elements up in that numbered list.
 * named returns a copy that carries the app's label.
 */
package com.calvatro.app;

import android.app.assist.AssistStructure;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class ScreenMap {
  /**
   * Final cap on elements after finish; both collectors also stop gathering raw elements once they
   * have about three times this many (480).
   */
  static final int MAX_ELEMENTS = 160;

  /**
   * One on-screen thing: the flags and label the model sees, plus absolute bounds used for tap
   * coordinates and hit tests.
   */
  static final class Element {
    /**
     * Replaced by roleOf during collection; "view" only remains for elements built elsewhere.
     */
    String role = "view";
    /** The thing's name: its text, content description, or hint. */
    String label = "";
    /** The element's resource id, if the developer gave it one. */
    String viewId = "";
    /** Can be tapped. */
    boolean clickable;
    /** Can take text (EditText, search box, ...). */
    boolean editable;
    /**
     * Copied straight from the node's own flags; line() prints checked, focused and scrollable as
     * suffixes.
     */
    boolean scrollable;
    boolean checkable;
    boolean checked;
    boolean focused;
    /** Bounds in absolute screen pixels. */
    final Rect bounds = new Rect();
    /** The live node, so tools can act on it. Null for geometry-only elements. */
    AccessibilityNodeInfo node;
    /** Number shown to the model; byId looks it up. */
    int id;

    /**
     * Tap point for the model: the centre of the bounds, as printed by line().
     */
    int cx() {
      return bounds.centerX();
    }

    int cy() {
      return bounds.centerY();
    }

    /** One line for the model. Shows what the thing IS and WHERE to tap it. */
    String line() {
      // Example: id 3, role "button", label "OK", centre 540,1200 gives [3] button "OK" at
      // 540,1200.
      StringBuilder sb = new StringBuilder()
          .append('[')
          .append(id)
          .append("] ")
          .append(role);
      if (!label.isEmpty()) {
        sb.append(" \"").append(BrainLink.clip(label, 90)).append('"');
      }
      if (checkable) {
        sb.append(checked ? " (on)" : " (off)");
      }
      if (focused) {
        sb.append(" (focused)");
      }
      if (scrollable) {
        sb.append(" (scrolls)");
      }
      sb.append(" at ").append(cx()).append(',').append(cy());
      return sb.toString();
    }

    /** One short phrase: the label, or the role when there is none; no coordinates. */
    String spoken() {
      if (!label.isEmpty()) {
        // Clipped to 60 here, against 90 in line(), because this phrase is meant to be short.
        return BrainLink.clip(label, 60);
      }
      return role;
    }
  }

  /** Package of the screen's app, or "" when unknown. */
  final String app;

  /** Human name of the app ("Settings"), or "" when unknown. */
  final String appLabel;

  /** In reading order, numbered from 1. */
  final List<Element> elements;

  /** Full screen size at capture time, so the model can judge positions. */
  final int width;
  final int height;

  /** Wall-clock time the map was read. */
  final long at;

  /** "live" or "snapshot" (read from the assist structure at open time). */
  final String source;

  /**
   * The list is stored as given, not copied, so named() shares the same Element objects and ids.
   */
  ScreenMap(
      String app,
      String appLabel,
      List<Element> elements,
      int width,
      int height,
      String source) {
    this.app = app == null ? "" : app;
    this.appLabel = appLabel == null ? "" : appLabel;
    this.elements = elements;
    this.width = width;
    this.height = height;
    // Stamped at construction, so a copy made by named() gets a newer time.
    this.at = System.currentTimeMillis();
    this.source = source;
  }

  boolean empty() {
    return elements.isEmpty();
  }

  /** Compact multi-line map for the model. Capped first-N plus a hint. */
  String describe(int maxLines) {
    StringBuilder sb = new StringBuilder();
    // With a label, the header reads like "App in front: Label (package)"; without one, it shows
    // the package alone.
    sb.append("App in front: ")
        .append(appLabel.isEmpty() ? app : appLabel + " (" + app + ")")
        .append(". Screen ")
        .append(width)
        .append('x')
        .append(height)
        .append(" px. ")
        .append(elements.size())
        .append(" elements")
        .append(
            "snapshot".equals(source) ? " (as it was when the assistant opened)" : "")
        .append(":\n");
    // Post-increment means exactly maxLines lines are printed. For 200 elements and maxLines 50,
    // it prints 50 lines and then "... 150 more". When maxLines is at least the size, no hint is
    // added.
    int shown = 0;
    for (Element e : elements) {
      if (shown++ >= maxLines) {
        sb.append("... ").append(elements.size() - maxLines).append(" more\n");
        break;
      }
      sb.append(e.line()).append('\n');
    }
    return sb.toString();
  }

  /** Everything text on the screen, one line per label, for the "what does it say" question. */
  String text(int cap) {
    // Unlabelled elements are skipped. The cap is tested after each append, so the result can run
    // past cap by up to one label.
    StringBuilder sb = new StringBuilder();
    for (Element e : elements) {
      if (e.label.isEmpty()) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append('\n');
      }
      sb.append(e.label);
      if (sb.length() > cap) {
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Linear scan. Ids run from 1 to size after finish, so any id outside that range returns null.
   */
  Element byId(int id) {
    for (Element e : elements) {
      if (e.id == id) {
        return e;
      }
    }
    return null;
  }

  /** The smallest thing containing the point (a button inside a bar, not the bar). */
  Element at(float x, float y) {
    // Picks the smallest containing area. Unlabelled, non-actionable boxes count four times their
    // size: a bare 100x100 layout (10000 becomes 40000) loses to a labelled 150x150 button
    // (22500). On ties the strict < keeps the earlier element in reading order.
    Element best = null;
    long bestArea = Long.MAX_VALUE;
    for (Element e : elements) {
      // Float coordinates are truncated to whole pixels for the hit test.
      if (!e.bounds.contains((int) x, (int) y)) {
        continue;
      }
      // Computed in long so the width-times-height product cannot overflow int.
      long area = (long) e.bounds.width() * e.bounds.height();
      // Prefer actionable / labelled things over raw layout boxes of equal size.
      if (e.label.isEmpty() && !e.clickable && !e.editable) {
        area *= 4;
      }
      if (area < bestArea) {
        bestArea = area;
        best = e;
      }
    }
    return best;
  }

  /** Labelled elements lying at least half inside a rect, such as a dialog. */
  List<Element> within(Rect region) {
    // Keeps an element when twice its overlap area is at least its own area. Example: a 100x40
    // element with a 100x20 overlap gives 4000 >= 4000, so it is kept. Unlabelled elements are
    // never returned.
    List<Element> out = new ArrayList<>();
    for (Element e : elements) {
      if (Rect.intersects(e.bounds, region) && !e.label.isEmpty()) {
        Rect overlap = new Rect(e.bounds);
        if (!overlap.intersect(region)) {
          continue;
        }
        long part = (long) overlap.width() * overlap.height() * 2;
        long whole = (long) e.bounds.width() * e.bounds.height();
        if (part >= whole) {
          out.add(e);
        }
      }
    }
    return out;
  }

  /**
   * Best element whose label matches {@code query}: an exact match wins, else the first label
   * that contains the query or (for queries over 3 characters) is contained in it. Null when
   * nothing matches.
   */
  Element find(String query) {
    // Matching is case-insensitive in Locale.ROOT, and a blank or null query returns null. An
    // exact label match returns at once, even if a partial match was seen earlier; otherwise the
    // first partial match in reading order is returned.
    String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    if (q.isEmpty()) {
      return null;
    }
    Element contains = null;
    for (Element e : elements) {
      String l = e.label.toLowerCase(Locale.ROOT);
      if (l.equals(q)) {
        return e;
      }
      // Example: query "wi" matches label "wi-fi" by containment, and query "wi-fi settings"
      // matches label "wi-fi" in reverse. A 2- or 3-character query only matches by the first
      // rule.
      if (contains == null && !l.isEmpty() && (l.contains(q) || (q.length() > 3 && q.contains(l)))) {
        contains = e;
      }
    }
    return contains;
  }

  // --- reading the live screen --------------------------------------------------------------

  /** Breadth-first read of every window's tree. {@code null} access -> null; no windows -> empty map. */
  static ScreenMap live(WeluxScreenAccess access, int screenW, int screenH) {
    // No accessibility access gives null; access with no windows gives an empty "live" map.
    if (access == null) {
      return null;
    }
    List<AccessibilityNodeInfo> roots = access.windowRoots();
    if (roots.isEmpty()) {
      return new ScreenMap("", "", new ArrayList<Element>(), screenW, screenH, "live");
    }
    String front = access.foregroundPackage();

    List<Element> found = new ArrayList<>();
    ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>(roots);
    int visited = 0;
    // Bounded walk: at most 6000 nodes are visited and at most 480 raw elements kept before finish
    // trims them.
    while (!queue.isEmpty() && visited++ < 6000 && found.size() < MAX_ELEMENTS * 3) {
      AccessibilityNodeInfo node = queue.removeFirst();
      if (node == null) {
        continue;
      }
      // Children are queued before the visibility and package checks, so a hidden or skipped
      // parent still has its descendants examined.
      for (int i = 0; i < node.getChildCount(); i++) {
        AccessibilityNodeInfo child = node.getChild(i);
        if (child != null) {
          queue.addLast(child);
        }
      }
      if (!node.isVisibleToUser()) {
        continue;
      }
      CharSequence pkg = node.getPackageName();
      if (pkg != null && "com.calvatro.app".contentEquals(pkg)) {
        continue; // our own windows, not the app in front
      }
      Element e = new Element();
      node.getBoundsInScreen(e.bounds);
      // Boxes 2 px or thinner in either direction cannot be tapped meaningfully and are dropped.
      if (e.bounds.width() <= 2 || e.bounds.height() <= 2) {
        continue;
      }
      e.label = labelOf(node);
      e.clickable = node.isClickable() || node.isLongClickable();
      e.editable = node.isEditable();
      e.scrollable = node.isScrollable();
      e.checkable = node.isCheckable();
      e.checked = node.isChecked();
      e.focused = node.isFocused();
      e.viewId = node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName();
      e.role = roleOf(node.getClassName() == null ? "" : node.getClassName().toString(), e);
      // The live node is kept so tools can act on it through the element.
      e.node = node;
      // A clickable row with an empty own-label usually names itself via text children.
      if (e.label.isEmpty() && e.clickable) {
        e.label = childWords(node);
      }
      // Pure layout nodes (no label, not clickable, editable or scrollable) are dropped here, but
      // their children were already queued.
      boolean keep = !e.label.isEmpty() || e.clickable || e.editable || e.scrollable;
      if (keep) {
        found.add(e);
      }
    }
    return finish(front, found, screenW, screenH, "live");
  }

  /**
   * Label sources in order: text, then content description, then hint (hint only on API 26+). Runs
   * of whitespace collapse to single spaces.
   */
  private static String labelOf(AccessibilityNodeInfo node) {
    CharSequence c = node.getText();
    if (c == null || c.length() == 0) {
      c = node.getContentDescription();
    }
    if ((c == null || c.length() == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      c = node.getHintText();
    }
    if (c == null) {
      return "";
    }
    return c.toString().trim().replaceAll("\\s+", " ");
  }

  /** Labels of descendants, breadth first, joined with a middle dot. */
  private static String childWords(AccessibilityNodeInfo node) {
    StringBuilder sb = new StringBuilder();
    ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
    for (int i = 0; i < node.getChildCount(); i++) {
      AccessibilityNodeInfo child = node.getChild(i);
      if (child != null) {
        queue.add(child);
      }
    }
    int visited = 0;
    while (!queue.isEmpty() && visited++ < 40 && sb.length() < 80) {
      AccessibilityNodeInfo n = queue.removeFirst();
      String l = labelOf(n);
      if (!l.isEmpty()) {
        if (sb.length() > 0) {
          sb.append(" \u00b7 ");
        }
        sb.append(l);
      }
      for (int i = 0; i < n.getChildCount(); i++) {
        AccessibilityNodeInfo child = n.getChild(i);
        if (child != null) {
          queue.add(child);
        }
      }
    }
    return sb.toString();
  }

  // --- reading the assist structure (snapshot) ------------------------------------------------

  static ScreenMap snapshot(android.app.assist.AssistStructure structure, int screenW, int screenH) {
    // The package comes from the activity component. Any Throwable during the read is swallowed,
    // so whatever was gathered so far still goes to finish. A null structure gives an empty
    // "snapshot" map.
    List<Element> found = new ArrayList<>();
    String pkg = "";
    if (structure != null) {
      try {
        if (structure.getActivityComponent() != null) {
          pkg = structure.getActivityComponent().getPackageName();
        }
        for (int w = 0; w < structure.getWindowNodeCount(); w++) {
          android.app.assist.AssistStructure.WindowNode window = structure.getWindowNodeAt(w);
          // Each window's left and top seed the offset, so view positions become absolute screen
          // pixels.
          walk(window.getRootViewNode(), window.getLeft(), window.getTop(), found, 0);
        }
      } catch (Throwable ignored) {
      }
    }
    return finish(pkg, found, screenW, screenH, "snapshot");
  }

  /**
   * Recursive counterpart of live's walk, with absolute offsets passed down. Recursion stops past
   * depth 60 or 480 collected elements.
   */
  private static void walk(
      android.app.assist.AssistStructure.ViewNode node,
      int offX,
      int offY,
      List<Element> out,
      int depth) {
    // Unlike live, a non-visible node's whole subtree is skipped.
    if (node == null || depth > 60 || out.size() > MAX_ELEMENTS * 3 || node.getVisibility() != View.VISIBLE) {
      return;
    }
    int left = offX + node.getLeft();
    int top = offY + node.getTop();
    Element e = new Element();
    e.bounds.set(left, top, left + node.getWidth(), top + node.getHeight());
    CharSequence c = node.getText();
    String text = c == null ? "" : c.toString();
    if (text.isEmpty() && node.getContentDescription() != null) {
      text = node.getContentDescription().toString();
    }
    if (text.isEmpty() && node.getHint() != null) {
      text = node.getHint();
    }
    e.label = text.trim().replaceAll("\\s+", " ");
    e.clickable = node.isClickable() || node.isLongClickable();
    e.checkable = node.isCheckable();
    e.checked = node.isChecked();
    e.focused = node.isFocused();
    e.viewId = node.getIdEntry() == null ? "" : node.getIdEntry();
    String cls = node.getClassName() == null ? "" : node.getClassName();
    // Editability is inferred only from the class name here, so custom fields with other names are
    // not marked editable.
    e.editable = cls.contains("EditText");
    e.role = roleOf(cls, e);
    // Scrollable is never set on snapshot elements, so only label, clickability or editability
    // keeps one.
    boolean keep = !e.label.isEmpty() || e.clickable || e.editable;
    if (keep && e.bounds.width() > 2 && e.bounds.height() > 2) {
      out.add(e);
    }
    // Children are offset by the parent's absolute position minus its scroll. Example: a parent at
    // top 300 scrolled by 500, with a child at 900, puts the child at 700.
    int childOffX = left - node.getScrollX();
    int childOffY = top - node.getScrollY();
    for (int i = 0; i < node.getChildCount(); i++) {
      walk(node.getChildAt(i), childOffX, childOffY, out, depth + 1);
    }
  }

  /** A short human role name instead of the Java class. */
  static String roleOf(String cls, Element e) {
    String c = cls == null ? "" : cls;
    if (e.editable || c.endsWith("EditText") || c.endsWith("AutoCompleteTextView")) {
      return "field";
    }
    if (c.endsWith("Switch") || c.endsWith("SwitchCompat") || c.endsWith("ToggleButton")) {
      return "switch";
    }
    if (c.endsWith("CheckBox")) {
      return "checkbox";
    }
    if (c.endsWith("RadioButton")) {
      return "radio";
    }
    if (c.endsWith("SeekBar") || c.endsWith("Slider")) {
      return "slider";
    }
    if (c.endsWith("Button") || c.endsWith("ImageButton")) {
      return "button";
    }
    if (c.endsWith("ImageView")) {
      return e.clickable ? "button" : "image";
    }
    if (c.endsWith("WebView")) {
      return "web page";
    }
    if (c.endsWith("RecyclerView")
        || c.endsWith("ListView")
        || c.endsWith("ScrollView")
        || c.endsWith("ViewPager")) {
      return "list";
    }
    if (c.endsWith("TextView")) {
      return e.clickable ? "button" : "text";
    }
    return e.clickable ? "button" : "view";
  }

  /**
   * Order (top-to-bottom, left-to-right), number, cap, and drop the clutter: elements far off
   * screen, and non-clickable labelled elements inside a clickable one with the same label.
   */
  private static ScreenMap finish(
      String app, List<Element> raw, int screenW, int screenH, String source) {
    List<Element> list = new ArrayList<>();
    outer:
    for (Element e : raw) {
      // Drop things more than 200px off screen.
      if (e.bounds.bottom < 0
          || e.bounds.top > screenH + 200
          || e.bounds.right < 0
          || e.bounds.left > screenW + 200) {
        continue;
      }
      // Quadratic check over the raw list, which is bounded at about 480 elements. A plain label
      // inside a clickable element with the same label is dropped in favour of that clickable
      // element.
      if (!e.clickable && !e.editable && !e.label.isEmpty()) {
        for (Element other : raw) {
          if (other != e
              && other.clickable
              && other.bounds.contains(e.bounds)
              && other.label.equals(e.label)) {
            continue outer; // the clickable ancestor says it better
          }
        }
      }
      list.add(e);
    }
    // Reading order: by rows of 24px, then left-to-right.
    Collections.sort(list, (a, b) -> {
      int ay = a.bounds.top / 24;
      int by = b.bounds.top / 24;
      if (ay != by) {
        return Integer.compare(ay, by);
      }
      return Integer.compare(a.bounds.left, b.bounds.left);
    });
    if (list.size() > MAX_ELEMENTS) {
      list = new ArrayList<>(list.subList(0, MAX_ELEMENTS));
    }
    for (int i = 0; i < list.size(); i++) {
      // Ids are 1-based positions in the final list; byId and line() rely on them.
      list.get(i).id = i + 1;
    }
    return new ScreenMap(app, "", list, screenW, screenH, source);
  }

  /**
   * Copy carrying the app's label; it shares the element list and ids with this map.
   */
  ScreenMap named(String appLabel) {
    return new ScreenMap(app, appLabel, elements, width, height, source);
  }
}
