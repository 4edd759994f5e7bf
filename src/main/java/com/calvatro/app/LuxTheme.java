/*
 * Holds the app's fixed visual constants: a dark color palette, a matching light palette whose
 * names carry a LIGHT_ prefix, corner radii, text sizes, control sizes and font file paths. Every
 * field is static and final, so callers read values directly and nothing changes at run time.
 * Which palette applies is left to the code that reads them.
 */
package com.calvatro.app;

final class LuxTheme {
    /**
     * Colors are packed as 0xAARRGGBB ints, and a top byte of FF makes these fully opaque.
     */
    static final int BG = 0xFF0B1020;
    static final int RAISED = 0xFF19233F;
    static final int SOFT = 0xFF0F1529;
    static final int SURFACE = 0xFF121A30;
    static final int INK = 0xFFF3F1EA;
    static final int MUTED = 0xFF9AA4BD;
    static final int FAINT = 0xFF6F7A95;
    static final int LINE = 0xFF222C47;
    static final int LINE2 = 0xFF323E60;
    static final int GOLD = 0xFFF0B429;
    static final int ON_GOLD = 0xFF1A1408;
    static final int MARK_INK = 0xFF1A1408;
    static final int OK = 0xFF5FD18A;
    static final int WARN = 0xFFFF9A5C;

    static final int CUBE_LEFT = 0xFFC98D12;
    static final int CUBE_RIGHT = 0xFF8A5D06;
    static final int CUBE_TOP = 0xFFF6CF6A;
    /**
     * The 0x38 alpha byte (56 of 255) makes the glow translucent, unlike the opaque colors above.
     */
    static final int GLOW = 0x38F0B429;

    /**
     * This flag goes with the dark palette, while its light counterpart LIGHT_LIGHT_BARS is true,
     * so each palette carries its own value.
     */
    static final boolean LIGHT_BARS = false;
    /**
     * Each LIGHT_ constant mirrors the dark constant of the same base name, so add or rename
     * colors in both sets together.
     */
    static final int LIGHT_BG = 0xFFF6F4EE;
    static final int LIGHT_RAISED = 0xFFFBF6E8;
    static final int LIGHT_SOFT = 0xFFF1EEE5;
    static final int LIGHT_SURFACE = 0xFFFFFFFF;
    static final int LIGHT_INK = 0xFF141A2E;
    static final int LIGHT_MUTED = 0xFF596276;
    static final int LIGHT_FAINT = 0xFF868EA3;
    static final int LIGHT_LINE = 0xFFE4DFD3;
    static final int LIGHT_LINE2 = 0xFFD0C9B8;
    static final int LIGHT_GOLD = 0xFFC98A00;
    static final int LIGHT_ON_GOLD = 0xFF1A1408;
    static final int LIGHT_MARK_INK = 0xFF1A1408;
    static final int LIGHT_OK = 0xFF17803F;
    static final int LIGHT_WARN = 0xFFB4540A;
    static final int LIGHT_CUBE_LEFT = 0xFFC98D12;
    static final int LIGHT_CUBE_RIGHT = 0xFF8A5D06;
    static final int LIGHT_CUBE_TOP = 0xFFF6CF6A;
    /**
     * Alpha 0x40 (64 of 255) makes this glow a little more opaque than the dark palette's 0x38.
     */
    static final int LIGHT_GLOW = 0x40D99A00;

    static final boolean LIGHT_LIGHT_BARS = true;

    static final float RADIUS_BUTTON = 12f;
    static final float RADIUS_INPUT = 12f;
    static final float RADIUS_CARD = 20f;
    static final float RADIUS_SHEET = 24f;
    static final float RADIUS_TILE = 14f;
    static final float RADIUS_BADGE = 6f;
    static final float RADIUS_ICON = 10f;

    static final float WORDMARK_SP = 21f;
    static final float TITLE_SP = 26f;
    static final float H3_SP = 19f;
    static final float BODY_SP = 15.5f;
    static final float BODY_LINE = 1.3f;
    static final float SMALL_SP = 13.5f;
    static final float TINY_SP = 12.5f;
    static final float KICKER_SP = 11.5f;
    static final float KICKER_TRACKING = 0.08f;
    static final float BUTTON_SP = 15.5f;
    static final float CHIP_SP = 13.5f;
    static final float BADGE_SP = 11f;

    static final float MARK = 30f;
    static final float MARK_GAP = 10f;

    static final float BUTTON_MIN = 48f;
    static final float BUTTON_MIN_SM = 40f;
    static final float ICON_BUTTON = 40f;

    static final float HAIRLINE = 1f;

    /**
     * These are relative path strings resolved by the loading code, so renaming a font file means
     * updating its path here too.
     */
    static final String DISPLAY_FONT = "fonts/BricolageGrotesque-VF.ttf";
    static final String BODY_REGULAR = "fonts/Figtree-Regular.ttf";
    static final String BODY_MEDIUM = "fonts/Figtree-Medium.ttf";
    static final String BODY_SEMIBOLD = "fonts/Figtree-SemiBold.ttf";
    static final String BODY_BOLD = "fonts/Figtree-Bold.ttf";
    static final String BODY_EXTRABOLD = "fonts/Figtree-ExtraBold.ttf";

    /**
     * The private constructor blocks instantiation because the class only groups constants.
     */
    private LuxTheme() {
    }
}
