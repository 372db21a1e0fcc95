package com.garvetec.player;

public final class R {

    public static final class color {

        public static final int app_bg = 0x7f060001;

        public static final int launcher_bg = 0x7f060000;

        public static final int w_card = 0x7f060003;

        public static final int w_on_primary = 0x7f060007;

        public static final int w_on_surface = 0x7f060004;

        public static final int w_on_surface_var = 0x7f060005;

        public static final int w_on_tonal = 0x7f060009;

        public static final int w_primary = 0x7f060006;

        public static final int w_surface = 0x7f060002;

        public static final int w_tonal = 0x7f060008;
    }

    public static final class drawable {

        public static final int ic_add = 0x7f020000;

        public static final int ic_album = 0x7f020001;

        public static final int ic_arrow_back = 0x7f020002;

        public static final int ic_artist = 0x7f020003;

        public static final int ic_auto_awesome = 0x7f020004;

        public static final int ic_check = 0x7f020005;

        public static final int ic_clear_all = 0x7f020006;

        public static final int ic_close = 0x7f020007;

        public static final int ic_cloud_download = 0x7f020008;

        public static final int ic_content_copy = 0x7f020009;

        public static final int ic_delete = 0x7f02000a;

        public static final int ic_download = 0x7f02000b;

        public static final int ic_drag_indicator = 0x7f02000c;

        public static final int ic_edit = 0x7f02000d;

        public static final int ic_expand_more = 0x7f02000e;

        public static final int ic_favorite = 0x7f02000f;

        public static final int ic_favorite_fill = 0x7f020010;

        public static final int ic_file_open = 0x7f020011;

        public static final int ic_fingerprint = 0x7f020012;

        public static final int ic_folder = 0x7f020013;

        public static final int ic_folder_open = 0x7f020014;

        public static final int ic_graphic_eq = 0x7f020015;

        public static final int ic_history = 0x7f020016;

        public static final int ic_image = 0x7f020017;

        public static final int ic_info = 0x7f020018;

        public static final int ic_label = 0x7f020019;

        public static final int ic_launcher_fg = 0x7f02001a;

        public static final int ic_launcher_mono = 0x7f02001b;

        public static final int ic_library_music = 0x7f02001c;

        public static final int ic_link = 0x7f02001d;

        public static final int ic_lyrics = 0x7f02001e;

        public static final int ic_more_vert = 0x7f02001f;

        public static final int ic_music_note = 0x7f020020;

        public static final int ic_palette = 0x7f020021;

        public static final int ic_pause_fill = 0x7f020022;

        public static final int ic_person = 0x7f020023;

        public static final int ic_play_arrow_fill = 0x7f020024;

        public static final int ic_playlist_add = 0x7f020025;

        public static final int ic_queue_music = 0x7f020026;

        public static final int ic_queue_play_next = 0x7f020027;

        public static final int ic_radio = 0x7f020028;

        public static final int ic_refresh = 0x7f020029;

        public static final int ic_repeat = 0x7f02002a;

        public static final int ic_repeat_one = 0x7f02002b;

        public static final int ic_save = 0x7f02002c;

        public static final int ic_scrobble = 0x7f02002d;

        public static final int ic_search = 0x7f02002e;

        public static final int ic_settings = 0x7f02002f;

        public static final int ic_shuffle = 0x7f020030;

        public static final int ic_skip_next_fill = 0x7f020031;

        public static final int ic_skip_previous_fill = 0x7f020032;

        public static final int ic_sort = 0x7f020033;

        public static final int ic_star = 0x7f020034;

        public static final int ic_star_fill = 0x7f020035;

        public static final int ic_stop_fill = 0x7f020036;

        public static final int ic_text_snippet = 0x7f020037;

        public static final int ic_trending_up = 0x7f020038;

        public static final int ic_tune = 0x7f020039;

        public static final int ic_upload = 0x7f02003a;

        public static final int ic_visibility = 0x7f02003b;

        public static final int w_bar_bg = 0x7f02003c;

        public static final int w_bg = 0x7f02003d;

        public static final int w_card_bg = 0x7f02003e;

        public static final int w_circle = 0x7f02003f;

        public static final int w_pill = 0x7f020040;
    }

    public static final class id {

        public static final int detail_adapter = 0x7f070001;

        public static final int detail_pl = 0x7f070002;

        public static final int ui_paint = 0x7f070000;

        public static final int w_album = 0x7f07000b;

        public static final int w_artist = 0x7f070007;

        public static final int w_box = 0x7f070004;

        public static final int w_controls = 0x7f070014;

        public static final int w_cover = 0x7f070005;

        public static final int w_dur = 0x7f070013;

        public static final int w_lyr_cur = 0x7f07000e;

        public static final int w_lyr_next = 0x7f07000f;

        public static final int w_lyr_next2 = 0x7f070017;

        public static final int w_lyr_prev = 0x7f07000d;

        public static final int w_lyrics_card = 0x7f07000c;

        public static final int w_next = 0x7f07000a;

        public static final int w_play = 0x7f070009;

        public static final int w_pos = 0x7f070011;

        public static final int w_prev = 0x7f070008;

        public static final int w_progress = 0x7f070010;

        public static final int w_repeat = 0x7f070016;

        public static final int w_root = 0x7f070003;

        public static final int w_shape = 0x7f070018;

        public static final int w_shuffle = 0x7f070015;

        public static final int w_title = 0x7f070006;

        public static final int w_wave = 0x7f070012;
    }

    public static final class layout {

        public static final int widget_compact = 0x7f040000;

        public static final int widget_large = 0x7f040001;

        public static final int widget_lyrics = 0x7f040002;

        public static final int widget_medium = 0x7f040003;

        public static final int widget_medium_tall = 0x7f040004;

        public static final int widget_shape = 0x7f040005;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {

        public static final int app_name = 0x7f080000;

        public static final int widget_compact_desc = 0x7f080003;

        public static final int widget_large_desc = 0x7f080001;

        public static final int widget_lyrics_desc = 0x7f080004;

        public static final int widget_medium_desc = 0x7f080002;

        public static final int widget_shape_desc = 0x7f080005;
    }

    public static final class style {

        public static final int AppTheme = 0x7f090000;
    }

    public static final class xml {

        public static final int widget_compact = 0x7f050000;

        public static final int widget_large = 0x7f050001;

        public static final int widget_lyrics = 0x7f050002;

        public static final int widget_medium = 0x7f050003;

        public static final int widget_shape = 0x7f050004;
    }

    public static final class attr {
    }
}
