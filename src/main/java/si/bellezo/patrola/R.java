package si.bellezo.patrola;

/**
 * R (Resources) class.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int patrola_guard_accent       = 0x7f050016;
        public static int patrola_start_background   = 0x7f050017;
        public static int patrola_start_system_bar   = 0x7f050018;
        public static int white                      = 0x7f05001b;
    }

    public static final class drawable {
        private drawable() {}

        public static int guard_launcher_foreground  = 0x7f070015;
        public static int guard_splash_background    = 0x7f070016;
        public static int guard_splash_empty         = 0x7f070017;
        public static int guard_splash_lockup        = 0x7f070018;
        public static int guard_splash_wordmark      = 0x7f070019;
        public static int ic_guard_notification      = 0x7f070020;
        public static int ic_launcher_background     = 0x7f070021;
        public static int ic_patrola_back            = 0x7f070022;
        public static int ic_patrola_login           = 0x7f070023;
        public static int ic_patrola_logout          = 0x7f070024;
        public static int ic_patrola_settings        = 0x7f070025;
        public static int patrola_family_option_a    = 0x7f070046;
        public static int patrola_launcher_foreground= 0x7f070047;
        public static int patrola_launcher_monochrome= 0x7f070048;
        public static int patrola_logo               = 0x7f070049;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher                = 0x7f0b0000;
        public static int ic_launcher_round          = 0x7f0b0001;
    }

    public static final class string {
        private string() {}

        public static int app_name                   = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Patrola         = 0x7f0d0000;
        public static int Theme_Patrola              = 0x7f0d000b;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules               = 0x7f0f0000;
        public static int data_extraction_rules      = 0x7f0f0001;
        public static int nfc_tech_filter            = 0x7f0f0002;
    }
}
