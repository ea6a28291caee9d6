package org.cocos2dx.gameloader;

public final class R {

    private R() {
    }

    public static final class color {
        public static int store_bg = 0x7f010002;
        public static int store_surface = 0x7f010008;
        public static int store_track = 0x7f01000b;
        public static int store_accent = 0x7f010000;
        public static int store_accent_soft = 0x7f010001;
        public static int store_text_primary = 0x7f010009;
        public static int store_text_secondary = 0x7f01000a;
        public static int store_cover = 0x7f010005;
        public static int store_btn_primary_text = 0x7f010003;
        public static int store_btn_secondary_text = 0x7f010004;
        public static int store_error = 0x7f010006;
        public static int store_error_soft = 0x7f010007;

        private color() {
        }
    }

    public static final class drawable {
        public static int store_btn_primary = 0x7f020003;
        public static int store_btn_secondary = 0x7f020004;
        public static int store_progress = 0x7f020005;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_game_loader = 0x7f040000;

        private layout() {
        }
    }

    public static final class id {
        public static int decor_top = 0x7f030004;
        public static int backdrop = 0x7f030000;
        public static int content = 0x7f030003;
        public static int status = 0x7f03000b;
        public static int subtitle = 0x7f03000c;
        public static int progress = 0x7f030009;
        public static int percent = 0x7f030008;
        public static int progress_panel = 0x7f03000a;
        public static int error_panel = 0x7f030006;
        public static int error_message = 0x7f030005;
        public static int btn_retry = 0x7f030002;
        public static int game_name = 0x7f030007;
        public static int btn_close = 0x7f030001;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int loader_brand = 0x7f060003;
        public static int loader_subtitle = 0x7f060011;
        public static int loader_status_default = 0x7f06000c;
        public static int loader_status_downloading = 0x7f06000d;
        public static int loader_status_downloading_pct = 0x7f06000e;
        public static int loader_status_unzipping = 0x7f060010;
        public static int loader_status_launching = 0x7f06000f;
        public static int loader_retry = 0x7f06000b;
        public static int loader_close = 0x7f060004;
        public static int loader_error_title = 0x7f060009;
        public static int loader_error_network = 0x7f060005;
        public static int loader_error_no_space = 0x7f060007;
        public static int loader_error_no_main_js = 0x7f060006;
        public static int loader_error_restart = 0x7f060008;
        public static int loader_missing_url = 0x7f06000a;

        private string() {
        }
    }

    public static final class style {
        public static int GameHostTheme = 0x7f070000;

        private style() {
        }
    }
}
