package com.valrano.livetogel;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        public static int app_background = 0x7f020000;
        public static int brand_gold = 0x7f020001;
        public static int brand_pink = 0x7f020002;
        private color() {}
    }

    public static final class drawable {
        public static int splash_logo = 0x7f04000c;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int offline_message = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
