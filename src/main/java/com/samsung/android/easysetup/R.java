package com.samsung.android.easysetup;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int text_1 = 2131034112;
    }

    public static final class dimen {
        public static final int easy_setup_checkbox_layout_padding_end = 2131165186;
        public static final int easy_setup_checkbox_layout_padding_start = 2131165185;
        public static final int easy_setup_main_icon_padding_start_end = 2131165184;
    }

    public static final class drawable {
        public static final int im_easy_setup = 2130837504;
        public static final int im_easy_setup_speaker = 2130837505;
        public static final int stat_fota = 2130837506;
    }

    public static final class id {
        public static final int chk_sa = 2131099658;
        public static final int chk_sa_layout = 2131099657;
        public static final int chk_sa_summary = 2131099660;
        public static final int chk_sa_text = 2131099659;
        public static final int chk_wifi = 2131099654;
        public static final int chk_wifi_layout = 2131099653;
        public static final int chk_wifi_summary = 2131099656;
        public static final int chk_wifi_text = 2131099655;
        public static final int mesage = 2131099652;
        public static final int noti_ezsetup = 2131099649;
        public static final int noti_register = 2131099648;
        public static final int pin = 2131099651;
        public static final int tv_icon = 2131099650;
    }

    public static final class layout {
        public static final int activity_ez_con = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_app_info_beacon_manager = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131230720;
        public static final int cancel = 2131230722;
        public static final int connect_to_ps = 2131230725;
        public static final int dialog_oobe_use_control_tv_message = 2131230738;
        public static final int dialog_oobe_use_control_tv_title = 2131230737;
        public static final int dialog_oobe_use_tv_remocon_message = 2131230736;
        public static final int dialog_oobe_use_tv_remocon_title = 2131230735;
        public static final int dialog_register_tv_not_support_ir_message = 2131230734;
        public static final int easy_setup = 2131230739;
        public static final int failed_register = 2131230729;
        public static final int finish_register = 2131230732;
        public static final int galaxy_account_profile = 2131230743;
        public static final int install_device_manager = 2131230727;
        public static final int ok = 2131230728;
        public static final int register_max = 2131230731;
        public static final int register_noti_title = 2131230733;
        public static final int register_rejected = 2131230730;
        public static final int samsung_account_profile = 2131230742;
        public static final int select_profile = 2131230746;
        public static final int select_profile_chn = 2131230747;
        public static final int setup = 2131230723;
        public static final int setup_default_model_name = 2131230745;
        public static final int setup_default_speaker_model_name = 2131230753;
        public static final int setup_desc = 2131230744;
        public static final int speaker_app_install_message = 2131230754;
        public static final int speaker_app_launch_message = 2131230756;
        public static final int speaker_app_launch_title = 2131230755;
        public static final int stms_appgroup = 2131230757;
        public static final int tap_ok_to_connect = 2131230724;
        public static final int tap_ok_to_download = 2131230726;
        public static final int transferring_done = 2131230749;
        public static final int transferring_done_not_support_ir = 2131230750;
        public static final int transferring_failed = 2131230751;
        public static final int transferring_progress_noti = 2131230748;
        public static final int transferring_speaker_done = 2131230752;
        public static final int vdaudio_app_name = 2131230721;
        public static final int wifi_profile = 2131230740;
        public static final int wifi_profile_chn = 2131230741;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296257;
        public static final int DialogTheme = 2131296256;
    }
}
