package com.mellevex.pro;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int speedx_background = 0x7f020006;
        public static int speedx_primary = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_SpeedXPro = 0x7f090009;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0b0000;
    }
}
