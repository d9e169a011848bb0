package es.ralsalio.iglesiadelpuente;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_gold = 0x7f030002;
        public static int brand_gold_soft = 0x7f030003;
        public static int text_primary = 0x7f03001a;
        public static int text_secondary = 0x7f03001b;
        public static int surface = 0x7f030018;
        public static int surface_variant = 0x7f030019;
        public static int outline = 0x7f030015;
        public static int thumbnail_placeholder = 0x7f03001c;
        public static int icon_background = 0x7f030011;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int playback_channel_name = 0x7f0c0042;
        public static int google_app_id = 0x7f0c0039;
        public static int google_api_key = 0x7f0c0038;
        public static int gcm_defaultSenderId = 0x7f0c0037;
        public static int google_storage_bucket = 0x7f0c003b;
        public static int project_id = 0x7f0c0043;
        public static int google_crash_reporting_api_key = 0x7f0c003a;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo_iglesia = 0x7f05003c;
        public static int splash_logo = 0x7f050096;
        public static int splash_logo_centered = 0x7f050097;
        public static int bg_thumbnail = 0x7f050004;
        public static int app_icon_foreground = 0x7f050000;
        public static int bg_more_button = 0x7f050001;
        public static int bg_play_button = 0x7f050002;
        public static int bg_sermon_card = 0x7f050003;
        public static int ic_stat_notification = 0x7f05003b;
        public static int ic_menu_24 = 0x7f05002d;
        public static int ic_home_24 = 0x7f05002b;
        public static int ic_podcasts_24 = 0x7f050032;
        public static int ic_settings_24 = 0x7f050036;
        public static int ic_refresh_24 = 0x7f050033;
        public static int ic_library_24 = 0x7f05002c;
        public static int ic_search_24 = 0x7f050035;
        public static int ic_download_24 = 0x7f050021;
        public static int ic_play_arrow_24 = 0x7f050031;
        public static int ic_fast_rewind_24 = 0x7f050026;
        public static int ic_pause_24 = 0x7f050030;
        public static int ic_skip_previous_24 = 0x7f05003a;
        public static int ic_skip_next_24 = 0x7f050039;
        public static int ic_more_vert_24 = 0x7f05002e;
        public static int ic_favorite_border_24 = 0x7f050028;
        public static int ic_favorite_24 = 0x7f050027;
        public static int ic_event_24 = 0x7f050023;
        public static int ic_fast_forward_24 = 0x7f050025;
        public static int ic_bedtime_24 = 0x7f05001a;
        public static int ic_repeat_24 = 0x7f050034;
        public static int ic_shuffle_24 = 0x7f050038;
        public static int ic_share_24 = 0x7f050037;
        public static int ic_open_in_new_24 = 0x7f05002f;
        public static int ic_history_24 = 0x7f05002a;
        public static int ic_edit_note_24 = 0x7f050022;
        public static int ic_grid_view_24 = 0x7f050029;
        public static int ic_expand_more_24 = 0x7f050024;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class layout {
        private layout() {}
        public static int item_sermon = 0x7f090003;
    }

    public static final class id {
        private id() {}
        public static int sermon_card = 0x7f060045;
        public static int sermon_content = 0x7f060046;
        public static int sermon_description = 0x7f060047;
        public static int sermon_download_progress = 0x7f060048;
        public static int sermon_favorite = 0x7f060049;
        public static int sermon_meta = 0x7f06004a;
        public static int sermon_more = 0x7f06004b;
        public static int sermon_now_playing = 0x7f06004c;
        public static int sermon_status = 0x7f06004d;
        public static int sermon_thumbnail = 0x7f06004e;
        public static int sermon_title = 0x7f06004f;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
        public static int PanelDialog = 0x7f0d0001;
        public static int PanelDialogAnimation = 0x7f0d0002;
    }

    public static final class anim {
        private anim() {}
        public static int panel_enter = 0x7f010000;
        public static int panel_exit = 0x7f010001;
    }

    public static final class interpolator {
        private interpolator() {}
        public static int motion_enter = 0x7f080000;
        public static int motion_exit = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f0f0000;
        public static int backup_rules = 0x7f0f0001;
        public static int data_extraction_rules = 0x7f0f0002;
        public static int file_paths = 0x7f0f0003;
        public static int network_security_config = 0x7f0f0004;
    }
}
