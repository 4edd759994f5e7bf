package com.calvatro.app;

public final class R {
    public static final class color {
        public static final int welux_bg = 2130771968;
        public static final int welux_gold = 2130771969;
        public static final int welux_ink = 2130771970;
        public static final int welux_surface = 2130771971;
    }

    public static final class drawable {
        public static final int bot_glyph = 2130837511;
        public static final int bot_tile_bg = 2130837512;
        public static final int ic_stat_welux = 2130837513;
        public static final int splash_bg = 2130837514;
        public static final int welux_mark = 2130837515;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
        public static final int ic_launcher_round = 2130903042;
    }

    public static final class string {
        public static final int accessibility_description = 2130968576;
        public static final int app_name = 2130968577;
        public static final int assistant_long_label = 2130968578;
        public static final int assistant_name = 2130968579;
        public static final int powers_name = 2130968580;
        public static final int signin_name = 2130968581;
        public static final int skills_name = 2130968582;
        public static final int welux_service_policy = 2130968583;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
        public static final int WeluxApp = 2131034113;
        public static final int WeluxAssist = 2131034114;
    }

    public static final class xml {
        public static final int accessibility_service = 2131099648;
        public static final int file_paths = 2131099649;
        public static final int recognition_service = 2131099650;
        public static final int shortcuts = 2131099651;
        public static final int voice_interaction_service = 2131099652;
    }
}
