package com.eldelix;

/**
 * Auto-generated resource class
 */
public final class R {
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static final int main_activity = 0x7f0b0036;
        public static final int internet_error_dialog = 0x7f0b0030;
    }
    
    public static final class id {
        private id() {}
        public static final int swipeRefreshLayout = 0x7f080194;
        public static final int textError = 0x7f0801a6;
        public static final int btn_reconnect = 0x7f08005d;
        public static final int imgNoInternet = 0x7f0800d1;
        public static final int webView = 0x7f0801d5;
    }
    
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 0x7f0700a8;
        public static final int ic_launcher_foreground = 0x7f0700a9;
        public static final int no_internet = 0x7f0700ef;
        public static final int rounded_corner_background = 0x7f0700fd;
        public static final int splash_icon = 0x7f0700fe;
        public static final int splash_icon_padded = 0x7f0700ff;
        public static final int white_logo_icon = 0x7f070103;
    }
    
    public static final class color {
        private color() {}
        public static final int black = 0x7f050021;
        public static final int white = 0x7f05031c;
        public static final int default_status_bar_color = 0x7f05003f;
        public static final int default_status_bar_text_color = 0x7f050040;
        public static final int default_navigation_bar_color = 0x7f05003e;
        public static final int dark_mode_status_bar_color = 0x7f05003c;
        public static final int dark_mode_status_bar_text_color = 0x7f05003d;
        public static final int dark_mode_navigation_bar_color = 0x7f05003b;
        public static final int purple_200 = 0x7f05030a;
        public static final int purple_500 = 0x7f05030b;
        public static final int teal_200 = 0x7f050318;
        public static final int teal_700 = 0x7f050319;
        public static final int ic_launcher_background = 0x7f050071;
    }
    
    public static final class style {
        private style() {}
        public static final int CBSDrawable = 0x7f110126;
        public static final int Theme_Eldelix = 0x7f110281;
        public static final int Theme_App_Starting = 0x7f110214;
    }
    
    public static final class string {
        private string() {}
        public static final int cbs_btn_positive = 0x7f10002c;
        public static final int cbs_btn_negative = 0x7f10002b;
        public static final int cbs_title = 0x7f100032;
        public static final int cbs_description = 0x7f10002d;
        public static final int cbs_report_email_to = 0x7f100031;
        public static final int cbs_report_email_subject = 0x7f100030;
        public static final int cbs_toast_no_email_app = 0x7f100033;
        public static final int cbs_drawable_description = 0x7f10002e;
        public static final int gcm_defaultSenderId = 0x7f100052;
        public static final int google_storage_bucket = 0x7f100056;
        public static final int project_id = 0x7f1000c6;
        public static final int google_api_key = 0x7f100053;
        public static final int google_crash_reporting_api_key = 0x7f100055;
        public static final int google_app_id = 0x7f100054;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f100038;
        public static final int reconnect = 0x7f1000c7;
        public static final int internet_error_message_new = 0x7f10005a;
        public static final int internet_error_message = 0x7f100059;
        public static final int other_error_message = 0x7f1000c0;
        public static final int error_500_message = 0x7f10004b;
        public static final int app_name = 0x7f10001c;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
    }
}
