package com.prisatro.dzz;

/**
 * Helper class for accessing application resources.
 */
public final class R {

    private R() {}

    /**
     * Color resource definitions.
     */
    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int purple_200 = 2131100299;
        public static int purple_500 = 2131100300;
        public static int purple_700 = 2131100301;
        public static int teal_200 = 2131100314;
        public static int teal_700 = 2131100315;
        public static int white = 2131100320;
    }

    /**
     * Drawable resource definitions.
     */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230982;
        public static int ic_launcher_foreground = 2131230983;
        public static int splash_background = 2131231143;
    }

    /**
     * Layout resource definitions.
     */
    public static final class layout {
        private layout() {}

        public static int activity_splash = 2131558428;
    }

    /**
     * Mipmap resource definitions.
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    /**
     * String resource definitions.
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131886109;
    }

    /**
     * Style resource definitions.
     */
    public static final class style {
        private style() {}

        public static int Theme_DZZ = 2131952221;
        public static int Theme_DZZ_Splash = 2131952222;
    }

    /**
     * XML resource definitions.
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
    }
}
