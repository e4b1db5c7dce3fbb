package ru.cytelio.efir.app;

public final class R {
    public static final class color {
        public static int brand_bg = 2130968578;
        public static int brand_blue = 2130968579;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_bluetooth = 2131099669;
        public static int ic_call = 2131099670;
        public static int ic_call_end = 2131099677;
        public static int ic_headset = 2131099678;
        public static int ic_mic = 2131099679;
        public static int ic_mic_off = 2131099680;
        public static int ic_phone_ear = 2131099681;
        public static int ic_rec = 2131099682;
        public static int ic_screen_share = 2131099683;
        public static int ic_stop_screen_share = 2131099684;
        public static int ic_switch_camera = 2131099685;
        public static int ic_videocam = 2131099686;
        public static int ic_videocam_off = 2131099687;
        public static int ic_volume = 2131099688;
        public static int splash_bg = 2131099702;
        public static int widget_badge = 2131099703;
        public static int widget_bg = 2131099704;

        private drawable() {
        }
    }

    public static final class id {
        public static int w_cnt1 = 2131165275;
        public static int w_cnt2 = 2131165276;
        public static int w_cnt3 = 2131165277;
        public static int w_cnt4 = 2131165278;
        public static int w_head = 2131165279;
        public static int w_name1 = 2131165280;
        public static int w_name2 = 2131165281;
        public static int w_name3 = 2131165282;
        public static int w_name4 = 2131165283;
        public static int w_row1 = 2131165284;
        public static int w_row2 = 2131165285;
        public static int w_row3 = 2131165286;
        public static int w_row4 = 2131165287;
        public static int w_unread = 2131165288;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_efir = 2131296267;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int urgent = 2131427329;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492892;
        public static int google_api_key = 2131492893;
        public static int google_app_id = 2131492894;
        public static int google_crash_reporting_api_key = 2131492895;
        public static int google_storage_bucket = 2131492896;
        public static int project_id = 2131492904;
        public static int widget_desc = 2131492908;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Efir = 2131558406;
        public static int Theme_Efir_Call = 2131558407;
        public static int WCnt = 2131558408;
        public static int WName = 2131558409;
        public static int WRow = 2131558410;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int shortcuts = 2131689473;
        public static int widget_efir_info = 2131689474;

        private xml() {
        }
    }

    private R() {
    }
}
