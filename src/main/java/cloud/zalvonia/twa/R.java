package cloud.zalvonia.twa;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034163;
        public static int colorControlActivated = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int colorWhite = 2131034167;
        public static int ic_launcher_background = 2131034227;
        public static int notification_color = 2131035054;
        public static int textColorHighlight = 2131035076;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165353;
        public static int ic_mm_brand_logo = 2131165357;
        public static int ic_stat_notification = 2131165364;
        public static int splash = 2131165439;
        public static int splash_icon = 2131165440;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427358;
        public static int launch_screen = 2131427381;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_background = 2131558402;
        public static int ic_launcher_foreground = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755073;
        public static int default_web_client_id = 2131755074;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755085;
        public static int google_app_id = 2131755086;
        public static int google_crash_reporting_api_key = 2131755087;
        public static int google_storage_bucket = 2131755088;
        public static int package_name = 2131755200;
        public static int project_id = 2131755206;
        public static int title_activity_main = 2131755214;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {
        }
    }
}
