package com.mitavan.quvico;

/**
 * Resource IDs for the Quvico app.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name          = 0x7f050003;
        public static int channel_name      = 0x7f050005;
        public static int channel_desc      = 0x7f050004;
        public static int act_taken         = 0x7f050002;
        public static int act_snooze        = 0x7f050001;
        public static int act_skipped       = 0x7f050000;
        public static int snooze_title      = 0x7f050007;
        public static int generic_body      = 0x7f050006;
    }

    public static final class color {
        private color() {}
        public static int bg      = 0x7f010000;
        public static int brand   = 0x7f010001;
        public static int icon_bg = 0x7f010002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme     = 0x7f060000;
        public static int SnoozeTheme  = 0x7f060001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f020000;
        public static int ic_notif = 0x7f020001;
        public static int ic_notif_launcher = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher    = 0x7f030000;
    }

    public static final class raw {
        private raw() {}
        public static int alert_1 = 0x7f040000;
        public static int alert_2 = 0x7f040001;
    }
}
