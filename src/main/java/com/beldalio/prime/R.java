package com.beldalio.prime;

/** Identificadores dos recursos do aplicativo. */
public final class R {
    private R() {}

    public static final class color {
        public static int brand_background = 0x7f030002;
        private color() {}
    }

    public static final class drawable {
        public static int brand_logo = 0x7f050001;
        public static int banner = 0x7f050000;
        public static int splash_logo = 0x7f050060;
        public static int launch_background = 0x7f050053;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int LaunchTheme = 0x7f0d0021;
        private style() {}
    }
}
