/*
 * Pure integer geometry for the floating bubble: which side it sits on, keeping it inside a
 * vertical strip, where the dismiss target sits and whether the bubble is over it, plus the
 * decision whether an event leaves the bubble.
 */
package com.calvatro.app;

/** The bubble's placement rules with no Android around them, so they can be checked directly. */
final class BubbleRules {
  private BubbleRules() {}

  /** Whether the bubble's centre is on the right half of the screen. */
  static boolean toRight(int bubbleX, int bubbleWidth, int screenWidth) {
    // Halves use integer division: x 500, width 100, screen 1080 gives 550 >= 540, so right.
    return bubbleX + bubbleWidth / 2 >= screenWidth / 2;
  }

  /** Clamp into the strip, but a strip too thin to hold the bubble pins it at the top rather than crashing. */
  static int clampY(int y, int top, int maxY) {
    // With top 100 and maxY 80 the result is 100 whatever y is.
    if (maxY < top) return top;
    return Math.max(top, Math.min(maxY, y));
  }

  /** Where the dismiss target sits: horizontally centred, 96dp above the bottom edge. */
  static int[] targetCentre(int[] screen, float density) {
    // screen holds width then height; 1080 by 2400 at density 2.75 gives 96 * 2.75 = 264, so (540,
    // 2136).
    return new int[] { screen[0] / 2, screen[1] - (int) (96f * density) };
  }

  /**
   * Never for an intentional, in-bubble or freeze-pass event; otherwise the bubble is left when the
   * drag was real or it was not already pinned.
   */
  static boolean leavesBubble(boolean intentional, boolean inBubble, boolean fromTheFreezePass,
                              boolean dragWasReal, boolean alreadyPinned) {
    if (intentional || inBubble || fromTheFreezePass) return false;
    return dragWasReal || !alreadyPinned;
  }

  /** Whether the bubble's centre lies within the given radius of the target's centre. */
  static boolean onTarget(int bubbleCentreX, int bubbleCentreY, int targetCentreX, int targetCentreY, int rx) {
    // Squares are taken in long so distances past about 46341 do not overflow int.
    long dx = bubbleCentreX - targetCentreX;
    long dy = bubbleCentreY - targetCentreY;
    long r = rx;
    // The edge counts as on target: dx 30, dy 40, radius 50 gives 2500 <= 2500.
    return dx * dx + dy * dy <= r * r;
  }
}
