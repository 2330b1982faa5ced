package com.tencent.mps.clientsdkdemo;

public final class R {
    private R() {}

    public static final class array {
        public static final int codecs = 2130903040;
        public static final int preset = 2130903041;
        public static final int sr_ratio = 2130903042;
        public static final int threads = 2130903043;
        public static final int video_algorithm = 2130903044;
        public static final int video_names = 2130903045;

        private array() {}
    }

    public static final class attr {
        public static final int cardDescription = 2130968722;
        public static final int cardIcon = 2130968725;
        public static final int cardTitle = 2130968728;
        public static final int displayHint = 2130968935;
        public static final int fragment = 2130969084;
        public static final int inputHint = 2130969138;
        public static final int inputRange = 2130969139;
        public static final int inputType = 2130969140;

        private attr() {}
    }

    public static final class color {
        public static final int after_transcode_bitrate = 2131099675;
        public static final int black = 2131099682;
        public static final int content_text_color = 2131099695;
        public static final int file_list_dialog_background = 2131099740;
        public static final int file_list_dialog_divider = 2131099741;
        public static final int hint_text_color = 2131099746;
        public static final int ic_launcher_background = 2131099747;
        public static final int main_page_background = 2131100083;
        public static final int purple_200 = 2131100280;
        public static final int purple_500 = 2131100281;
        public static final int purple_700 = 2131100282;
        public static final int sound_wave_backgroun = 2131100289;
        public static final int teal_200 = 2131100296;
        public static final int teal_700 = 2131100297;
        public static final int tencent_blue_background = 2131100298;
        public static final int text_background = 2131100299;
        public static final int time_count_background = 2131100300;
        public static final int title_text_color = 2131100301;
        public static final int white = 2131100304;

        private color() {}
    }

    public static final class dimen {
        public static final int setting_item_height = 2131165887;
        public static final int setting_item_height_large = 2131165888;
        public static final int setting_item_margin = 2131165889;

        private dimen() {}
    }

    public static final class drawable {
        public static final int button = 2131230850;
        public static final int editext_background = 2131230856;
        public static final int editext_cursor = 2131230857;
        public static final int file_list_dialog_button = 2131230858;
        public static final int fullscreen_exit = 2131230859;
        public static final int group = 2131230860;
        public static final int ic_arrow_back = 2131230861;
        public static final int ic_launcher_background = 2131230867;
        public static final int ic_launcher_foreground = 2131230868;
        public static final int ic_menu = 2131230872;
        public static final int ic_save = 2131230877;
        public static final int icon_arrow_right = 2131230879;
        public static final int icon_main_page_audio = 2131230880;
        public static final int icon_main_page_transcode = 2131230881;
        public static final int icon_main_page_video = 2131230882;
        public static final int icon_radio_checked = 2131230883;
        public static final int icon_radio_unchecked = 2131230884;
        public static final int line = 2131230885;
        public static final int main_page_card_bg = 2131230897;
        public static final int pause_circle = 2131230958;
        public static final int play_circle = 2131230959;
        public static final int primary_button_bg = 2131230961;
        public static final int progress_drawable = 2131230962;
        public static final int radio_selector = 2131230963;
        public static final int secondary_button_bg = 2131230964;
        public static final int statusbar_bg = 2131230965;

        private drawable() {}
    }

    public static final class id {
        public static final int action_bar_title = 2131296313;
        public static final int actionbar_end_button = 2131296324;
        public static final int actionbar_start_button = 2131296325;
        public static final int audioTitle = 2131296341;
        public static final int audio_mode = 2131296342;
        public static final int bitrate = 2131296352;
        public static final int btn_audio_process = 2131296359;
        public static final int btn_choose_audio = 2131296360;
        public static final int btn_convert_audio_play = 2131296361;
        public static final int btn_origin_audio_play = 2131296362;
        public static final int btn_param_setting = 2131296363;
        public static final int cancel_button = 2131296367;
        public static final int checkbox_icon = 2131296378;
        public static final int choose_file_text = 2131296380;
        public static final int content = 2131296393;
        public static final int convertAudioFileName = 2131296397;
        public static final int convertSoundWaveView = 2131296398;
        public static final int convert_running_time = 2131296399;
        public static final int convert_total_time = 2131296400;
        public static final int description = 2131296416;
        public static final int dialog_container = 2131296423;
        public static final int dialog_text_or = 2131296424;
        public static final int div_line1 = 2131296432;
        public static final int div_line2 = 2131296433;
        public static final int drag_cmp_icon = 2131296442;
        public static final int drag_cmp_line = 2131296443;
        public static final int exportFileButton = 2131296459;
        public static final int export_left_file = 2131296460;
        public static final int export_right_file = 2131296461;
        public static final int ext_param = 2131296462;
        public static final int floating_point = 2131296476;
        public static final int full_screen = 2131296480;
        public static final int icon = 2131296496;
        public static final int indicator = 2131296506;
        public static final int input_value = 2131296508;
        public static final int item_value = 2131296513;
        public static final int left_video = 2131296520;
        public static final int left_video_bitrate = 2131296521;
        public static final int left_video_resolution = 2131296522;
        public static final int list_item_layout = 2131296529;
        public static final int message = 2131296556;
        public static final int number = 2131296608;
        public static final int ok_button = 2131296610;
        public static final int originAudioFileName = 2131296613;
        public static final int originSoundWaveView = 2131296614;
        public static final int origin_running_time = 2131296615;
        public static final int origin_total_time = 2131296616;
        public static final int player_fragment_container = 2131296632;
        public static final int process_video = 2131296636;
        public static final int progress_bar = 2131296637;
        public static final int progress_bar_parent = 2131296638;
        public static final int progress_message = 2131296641;
        public static final int radioGroup_audio_settings = 2131296643;
        public static final int radio_agc = 2131296644;
        public static final int radio_ai_denoise = 2131296645;
        public static final int radio_ans = 2131296646;
        public static final int radio_enhancement = 2131296647;
        public static final int radio_loud_norm = 2131296648;
        public static final int recyclerView = 2131296651;
        public static final int replace_video = 2131296653;
        public static final int reset_params = 2131296654;
        public static final int resolution = 2131296655;
        public static final int right_video = 2131296661;
        public static final int right_video_bitrate = 2131296662;
        public static final int right_video_resolution = 2131296663;
        public static final int root = 2131296664;
        public static final int selectFileButton = 2131296703;
        public static final int status_bar_bg = 2131296741;
        public static final int summary = 2131296746;
        public static final int text = 2131296763;
        public static final int text1 = 2131296764;
        public static final int text_or = 2131296774;
        public static final int title = 2131296782;
        public static final int toolbar = 2131296786;
        public static final int tv_description = 2131296798;
        public static final int video = 2131296805;
        public static final int video_view = 2131296806;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int card_item = 2131492893;
        public static final int custom_action_bar = 2131492894;
        public static final int dialog_progress = 2131492911;
        public static final int file_list_dialog_item = 2131492913;
        public static final int fragment_file_export_dialog = 2131492914;
        public static final int fragment_file_selection_dialog = 2131492915;
        public static final int fragment_main = 2131492916;
        public static final int fragment_mpa = 2131492917;
        public static final int fragment_mpa_settings = 2131492918;
        public static final int fragment_player = 2131492919;
        public static final int fragment_setting = 2131492920;
        public static final int fragment_tie_index = 2131492921;
        public static final int preference_basic = 2131492981;
        public static final int preference_checkbox = 2131492984;
        public static final int preference_checkbox_2 = 2131492985;
        public static final int preference_dialog_list_item = 2131492987;
        public static final int preference_edittext = 2131492990;
        public static final int preference_edittext_dialog = 2131492991;
        public static final int preference_listview = 2131492995;
        public static final int preference_transparent = 2131492998;
        public static final int preference_version = 2131492999;
        public static final int preference_video_file = 2131493000;
        public static final int process_video_button_layout = 2131493006;
        public static final int transcode_video_button_layout = 2131493011;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static final int AEC = 2131755008;
        public static final int AEC_s = 2131755009;
        public static final int AGC = 2131755010;
        public static final int AGC_s = 2131755011;
        public static final int AIDenoise = 2131755012;
        public static final int AIDenoise_s = 2131755013;
        public static final int ANS = 2131755014;
        public static final int ANS_s = 2131755015;
        public static final int Enhancement = 2131755016;
        public static final int Enhancement_s = 2131755017;
        public static final int LoudNorm = 2131755018;
        public static final int LoudNorm_s = 2131755019;
        public static final int app_name = 2131755048;
        public static final int app_version = 2131755049;
        public static final int audio_already_processed = 2131755051;
        public static final int audio_choose_hint = 2131755052;
        public static final int audio_enhancement_preference = 2131755053;
        public static final int audio_enhancement_preference_summary = 2131755054;
        public static final int audio_mode = 2131755055;
        public static final int audio_params_setting = 2131755056;
        public static final int audio_permission_required = 2131755057;
        public static final int audio_save_failed = 2131755058;
        public static final int audio_save_success = 2131755059;
        public static final int bitrate_invalid = 2131755060;
        public static final int bitrate_mbps_or_kbps = 2131755061;
        public static final int choose_audio_file = 2131755071;
        public static final int choose_audio_mode = 2131755072;
        public static final int codec_config = 2131755074;
        public static final int codec_type = 2131755075;
        public static final int config_header = 2131755076;
        public static final int convert_audio_file = 2131755077;
        public static final int dialog_cancel_btn_text = 2131755079;
        public static final int dialog_ok_btn_text = 2131755080;
        public static final int dialog_text_or = 2131755081;
        public static final int encode_ext_param = 2131755082;
        public static final int encode_ext_param_hint = 2131755083;
        public static final int encode_ext_param_input_hint = 2131755084;
        public static final int encoding_thread_count = 2131755085;
        public static final int error_no_select_video = 2131755088;
        public static final int export_file = 2131755090;
        public static final int export_file_failed = 2131755091;
        public static final int export_file_success = 2131755092;
        public static final int go_play = 2131755096;
        public static final int h264 = 2131755097;
        public static final int h265 = 2131755098;
        public static final int hw_dec = 2131755100;
        public static final int hw_enc = 2131755101;
        public static final int hw_enc_summary = 2131755102;
        public static final int in_app_video = 2131755104;
        public static final int integer_input_hint = 2131755105;
        public static final int invalid_file_path = 2131755106;
        public static final int left_video = 2131755108;
        public static final int left_video_default = 2131755109;
        public static final int max_length_input_hint = 2131755143;
        public static final int max_width_height = 2131755144;
        public static final int max_width_height_hint = 2131755145;
        public static final int max_width_height_invalid = 2131755146;
        public static final int media_pause = 2131755147;
        public static final int media_play = 2131755148;
        public static final int mpa_version = 2131755149;
        public static final int no_file_selected = 2131755212;
        public static final int open_audio_permission_in_settings = 2131755214;
        public static final int operation_failed = 2131755215;
        public static final int or = 2131755216;
        public static final int origin_audio_file = 2131755217;
        public static final int original_video = 2131755218;
        public static final int pass_through_color_space = 2131755219;
        public static final int pass_through_color_space_summary = 2131755220;
        public static final int perf_hint_crf_bitrate = 2131755226;
        public static final int perf_title_crf_bitrate = 2131755227;
        public static final int play_video = 2131755228;
        public static final int pref_key_bitrate = 2131755229;
        public static final int pref_key_codec_type = 2131755230;
        public static final int pref_key_color_space = 2131755231;
        public static final int pref_key_crf_mode = 2131755232;
        public static final int pref_key_encoding_thread_count = 2131755233;
        public static final int pref_key_ext_params = 2131755234;
        public static final int pref_key_fps = 2131755235;
        public static final int pref_key_gop = 2131755236;
        public static final int pref_key_hw_dec = 2131755237;
        public static final int pref_key_hw_enc = 2131755238;
        public static final int pref_key_left_video = 2131755239;
        public static final int pref_key_max_width_height = 2131755240;
        public static final int pref_key_preset = 2131755241;
        public static final int pref_key_right_video = 2131755242;
        public static final int pref_key_sr_ratio = 2131755243;
        public static final int pref_key_version_app = 2131755244;
        public static final int pref_key_version_mpa = 2131755245;
        public static final int pref_key_version_tie = 2131755246;
        public static final int pref_key_version_transcode = 2131755247;
        public static final int pref_key_video_info_tie = 2131755248;
        public static final int pref_key_video_info_tsc = 2131755249;
        public static final int pref_key_video_path = 2131755250;
        public static final int preset = 2131755252;
        public static final int preset_hint = 2131755253;
        public static final int press_again_toast = 2131755254;
        public static final int process_done = 2131755255;
        public static final int record_permission_denied = 2131755256;
        public static final int replace_video = 2131755257;
        public static final int reset_params = 2131755258;
        public static final int right_video = 2131755259;
        public static final int right_video_default = 2131755260;
        public static final int sdk_version_not_retrieved = 2131755261;
        public static final int settings_page = 2131755266;
        public static final int source_video = 2131755269;
        public static final int sr_ratio = 2131755270;
        public static final int start_process_audio = 2131755271;
        public static final int start_process_video = 2131755272;
        public static final int start_transcode_video = 2131755273;
        public static final int tie_version = 2131755276;
        public static final int title_main_page = 2131755277;
        public static final int title_mpa_page = 2131755278;
        public static final int title_tie_page = 2131755279;
        public static final int title_tsc_page = 2131755280;
        public static final int title_tsc_settings_page = 2131755281;
        public static final int transcode_bitrate_input_hint = 2131755282;
        public static final int transcode_done = 2131755283;
        public static final int transcode_fps = 2131755284;
        public static final int transcode_gop = 2131755285;
        public static final int transcode_version = 2131755286;
        public static final int transcoded_video = 2131755287;
        public static final int transcoding = 2131755288;
        public static final int use_local_audio = 2131755289;
        public static final int use_local_video = 2131755290;
        public static final int video = 2131755293;
        public static final int video_app_header = 2131755294;
        public static final int video_bitrate = 2131755295;
        public static final int video_case_game = 2131755296;
        public static final int video_case_girl_360p = 2131755297;
        public static final int video_case_lanscape = 2131755298;
        public static final int video_case_live = 2131755299;
        public static final int video_case_movie_horizontal = 2131755300;
        public static final int video_case_movie_vertical = 2131755301;
        public static final int video_case_production_line = 2131755302;
        public static final int video_case_real_scene = 2131755303;
        public static final int video_case_vertical_game = 2131755304;
        public static final int video_choose = 2131755305;
        public static final int video_choose_hint = 2131755306;
        public static final int video_choose_text = 2131755307;
        public static final int video_enhancement_preference = 2131755308;
        public static final int video_enhancement_preference_summary = 2131755309;
        public static final int video_format_not_support = 2131755310;
        public static final int video_local_header = 2131755311;
        public static final int video_not_choose = 2131755312;
        public static final int video_resolution = 2131755313;
        public static final int video_title = 2131755314;
        public static final int video_transcode_perference = 2131755315;
        public static final int video_transcode_perference_summary = 2131755316;

        private string() {}
    }

    public static final class style {
        public static final int ButtonStyle = 2131820825;
        public static final int CommonEditText = 2131820830;
        public static final int DialogListButtonBgStyle = 2131820831;
        public static final int DialogListButtonStyle = 2131820832;
        public static final int Divider = 2131820833;
        public static final int PrimaryButtonStyle = 2131820899;
        public static final int ProgressDialogStyle = 2131820900;
        public static final int RadioStyle = 2131820901;
        public static final int SecondaryButtonStyle = 2131820919;
        public static final int SettingItemTextSummary = 2131820920;
        public static final int SettingItemTextTitle = 2131820921;
        public static final int Theme_SRPlayer = 2131821197;

        private style() {}
    }

    public static final class styleable {
        public static final int Card_cardDescription = 0x00000000;
        public static final int Card_cardIcon = 0x00000001;
        public static final int Card_cardTitle = 0x00000002;
        public static final int Card_fragment = 0x00000003;
        public static final int EditTextPreference_displayHint = 0x00000000;
        public static final int EditTextPreference_inputHint = 0x00000001;
        public static final int EditTextPreference_inputRange = 0x00000002;
        public static final int EditTextPreference_inputType = 0x00000003;
        public static final int EditTextPreference_useSimpleSummaryProvider = 0x00000004;
        public static final int[] Card = {
            2130968722, 2130968725, 2130968728, 2130969084
        };
        public static final int[] EditTextPreference = {
            2130968935, 2130969138, 2130969139, 2130969140, 2130969800
        };

        private styleable() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int fragment_setting = 2131951618;
        public static final int fragment_tie_settings = 2131951619;
        public static final int fragment_transcode = 2131951620;

        private xml() {}
    }
}
