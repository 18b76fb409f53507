package ru.zalnovel.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_green = 2130903042;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_logo = 2131034139;
        public static int ic_notification = 2131034140;
        public static int ic_splash_logo = 2131034141;
        public static int report_chapter_body = 2131034155;
        public static int report_chapter_dynamics = 2131034156;
        public static int report_chapter_influences = 2131034157;
        public static int report_chapter_main = 2131034158;
        public static int report_chapter_next_steps = 2131034159;
        public static int report_chapter_picture = 2131034160;
        public static int report_chart_distribution = 2131034161;
        public static int report_section_body = 2131034162;
        public static int report_section_body_full = 2131034163;
        public static int report_section_context = 2131034164;
        public static int report_section_dynamics = 2131034165;
        public static int report_section_dynamics_trend = 2131034166;
        public static int report_section_links = 2131034167;
        public static int report_section_next_steps = 2131034168;
        public static int report_section_summary = 2131034169;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131361795;
        public static int gcm_defaultSenderId = 2131361827;
        public static int google_api_key = 2131361828;
        public static int google_app_id = 2131361829;
        public static int google_crash_reporting_api_key = 2131361830;
        public static int google_storage_bucket = 2131361831;
        public static int project_id = 2131361902;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZalnoVel = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config_debug = 2131558402;
        public static int network_security_config_release = 2131558403;

        private xml() {
        }
    }
}
