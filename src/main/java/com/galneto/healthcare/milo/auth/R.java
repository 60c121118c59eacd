package com.galneto.healthcare.milo.auth;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int portrait_only = 0x7f050007;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f060019;
        public static int auth_background = 0x7f06001e;
        public static int auth_connect_blue = 0x7f06001f;
        public static int auth_connect_sky_blue = 0x7f060020;
        public static int background_grey = 0x7f060023;
        public static int ivy_error_red = 0x7f06007b;
        public static int lighter_grey = 0x7f06007c;
        public static int pin_button_background = 0x7f06030e;
        public static int pin_button_background_pressed = 0x7f06030f;
        public static int pin_button_foreground_disabled = 0x7f060310;
        public static int pin_button_foreground_enabled = 0x7f060311;
        public static int pin_dark_text = 0x7f060312;
        public static int pin_light_text = 0x7f060313;
        public static int primary = 0x7f060316;
        public static int primary_dark = 0x7f060317;
        public static int purple_800 = 0x7f060320;
        public static int white = 0x7f060330;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
        public static int pin_box = 0x7f070324;
        public static int pin_number_size = 0x7f070325;
        public static int pin_smiley = 0x7f070326;
        public static int pin_top_padding = 0x7f070327;
        public static int pincode_star_offset = 0x7f070328;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_girl = 0x7f08007a;
        public static int bottom_navigation_colors = 0x7f08007b;
        public static int button_background = 0x7f080084;
        public static int custom_button = 0x7f080099;
        public static int custom_button_normal = 0x7f08009a;
        public static int custom_button_pressed = 0x7f08009b;
        public static int ic_backspace = 0x7f0800a7;
        public static int ic_biometric_24dp = 0x7f0800a8;
        public static int ic_biometric_black_24dp = 0x7f0800a9;
        public static int ic_close_24 = 0x7f0800b2;
        public static int ic_file_logoff = 0x7f0800b5;
        public static int ic_menu_lock = 0x7f0800bd;
        public static int ic_galneto_ons_logo = 0x7f0800c3;
        public static int ic_pincode_smiley = 0x7f0800c9;
        public static int ic_settings_white_24dp = 0x7f0800cb;
        public static int ic_warning = 0x7f0800cc;
        public static int info_text_background = 0x7f0800ce;
        public static int logo_ons = 0x7f0800cf;
        public static int ons_shadow = 0x7f080118;
        public static int pin_button_background = 0x7f08011a;
        public static int pin_button_circle = 0x7f08011b;
        public static int pin_button_foreground = 0x7f08011c;
        public static int shapes_background = 0x7f08011f;
        public static int shapes_background_landscape = 0x7f080120;
        public static int sign_off_button = 0x7f080121;
    }

    public static final class font {
        private font() {}

        public static int aller_font_rg = 0x7f090000;
        public static int aller_rg = 0x7f090001;
    }

    public static final class id {
        private id() {}

        public static int BackgroundImage = 0x7f0a0003;
        public static int OK = 0x7f0a0008;
        public static int appBarLayout = 0x7f0a0056;
        public static int auth_background = 0x7f0a005b;
        public static int auth_frame = 0x7f0a005c;
        public static int avatar = 0x7f0a0062;
        public static int avatarPlaceholder = 0x7f0a0063;
        public static int background = 0x7f0a0064;
        public static int background_staging = 0x7f0a0065;
        public static int base_url_edit_text = 0x7f0a0067;
        public static int biometricButton = 0x7f0a006c;
        public static int code_card = 0x7f0a008f;
        public static int code_card_content = 0x7f0a0090;
        public static int coupleSettingText = 0x7f0a009d;
        public static int explanation = 0x7f0a00d5;
        public static int greetingsText = 0x7f0a00f3;
        public static int hidden_code_unlock_touch_target = 0x7f0a00f8;
        public static int included_auth_settings_layout = 0x7f0a0109;
        public static int instructions = 0x7f0a010c;
        public static int logOff = 0x7f0a011f;
        public static int login_with_username_text = 0x7f0a0120;
        public static int onsLogo = 0x7f0a0175;
        public static int pinBox1 = 0x7f0a0193;
        public static int pinBox2 = 0x7f0a0194;
        public static int pinBox3 = 0x7f0a0195;
        public static int pinBox4 = 0x7f0a0196;
        public static int pinButton0 = 0x7f0a0197;
        public static int pinButton1 = 0x7f0a0198;
        public static int pinButton2 = 0x7f0a0199;
        public static int pinButton3 = 0x7f0a019a;
        public static int pinButton4 = 0x7f0a019b;
        public static int pinButton5 = 0x7f0a019c;
        public static int pinButton6 = 0x7f0a019d;
        public static int pinButton7 = 0x7f0a019e;
        public static int pinButton8 = 0x7f0a019f;
        public static int pinButton9 = 0x7f0a01a0;
        public static int pinButtonBack = 0x7f0a01a1;
        public static int pinCard = 0x7f0a01a2;
        public static int pinTable = 0x7f0a01a3;
        public static int pin_button_text = 0x7f0a01a4;
        public static int progressBar = 0x7f0a01ac;
        public static int recover = 0x7f0a01b1;
        public static int revoke_access_content_layout = 0x7f0a01b8;
        public static int settings_back_button = 0x7f0a01d9;
        public static int settings_button = 0x7f0a01da;
        public static int settings_card_content = 0x7f0a01db;
        public static int stagingScrollView = 0x7f0a01f7;
        public static int staging_switch = 0x7f0a01f8;
        public static int statusText = 0x7f0a0200;
        public static int userCode = 0x7f0a0243;
        public static int webLoginLayout = 0x7f0a024d;
        public static int webViewFragment = 0x7f0a024e;
        public static int webViewToolbar = 0x7f0a024f;
        public static int web_login_button = 0x7f0a0250;
        public static int web_login_card = 0x7f0a0251;
        public static int web_login_card_content = 0x7f0a0252;
    }

    public static final class layout {
        private layout() {}

        public static int auth_settings_layout = 0x7f0d0020;
        public static int auth_user_code_activity = 0x7f0d0021;
        public static int login_web_activity = 0x7f0d003b;
        public static int mdm_settings = 0x7f0d004f;
        public static int oauth_connection = 0x7f0d0076;
        public static int ons_logo = 0x7f0d0077;
        public static int pin_button_wrapper = 0x7f0d0078;
        public static int pin_code_activity = 0x7f0d0079;
        public static int pin_code_explain = 0x7f0d007a;
        public static int revoke_access = 0x7f0d008d;
        public static int revoke_recover = 0x7f0d008e;
        public static int show_user_code_fragment = 0x7f0d0092;
        public static int switch_item = 0x7f0d0094;
        public static int welcome_screen = 0x7f0d0095;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int AccountName = 0x7f130000;
        public static int afternoon_greeting = 0x7f13001c;
        public static int app_name = 0x7f130020;
        public static int auth_close_webview = 0x7f130023;
        public static int auth_code_pending = 0x7f130024;
        public static int auth_connection_error = 0x7f130025;
        public static int auth_explanation = 0x7f130026;
        public static int auth_instructions = 0x7f130027;
        public static int auth_token_response_error = 0x7f130028;
        public static int auth_unauthorized_client_error = 0x7f130029;
        public static int auth_wait_for_organisations = 0x7f13002a;
        public static int biometric_not_enrolled_error = 0x7f13002d;
        public static int biometric_unlock_canceled = 0x7f13002e;
        public static int biometric_unlock_empty_key_error = 0x7f13002f;
        public static int biometric_unlock_failed = 0x7f130030;
        public static int biometric_unlock_invalid_key_error = 0x7f130031;
        public static int biometric_unlock_lockout = 0x7f130032;
        public static int biometric_unlock_permanent_error = 0x7f130033;
        public static int biometric_unlock_permanent_lockout = 0x7f130034;
        public static int choose_safer_pin = 0x7f130045;
        public static int confirmation_did_not_match = 0x7f13005e;
        public static int continue_button = 0x7f13005f;
        public static int couple_settings = 0x7f130062;
        public static int current_version_release_notes = 0x7f130063;
        public static int default_milo_auth_notification_channel = 0x7f130065;
        public static int download_app_question = 0x7f130067;
        public static int download_app_title = 0x7f130068;
        public static int employee_greeting = 0x7f130069;
        public static int enable_biometric_unlock_message = 0x7f13006a;
        public static int enable_biometric_unlock_title = 0x7f13006b;
        public static int enroll_biometric_dialog_message = 0x7f13006c;
        public static int enroll_biometric_dialog_negative_button = 0x7f13006d;
        public static int enroll_biometric_dialog_positive_button = 0x7f13006e;
        public static int enroll_biometric_dialog_title = 0x7f13006f;
        public static int enter_confirmation_pin = 0x7f130070;
        public static int enter_current_pin = 0x7f130071;
        public static int enter_new_pin = 0x7f130072;
        public static int enter_pin = 0x7f130073;
        public static int evening_greeting = 0x7f130078;
        public static int incorrect_pin = 0x7f13009a;
        public static int incorrect_pin_n_attempts = 0x7f13009b;
        public static int incorrect_pin_one_attempt = 0x7f13009c;
        public static int incorrect_pin_too_many_failed_attempts = 0x7f13009d;
        public static int incorrect_staging_base_url = 0x7f13009e;
        public static int lock_app = 0x7f1300a5;
        public static int log_off = 0x7f1300a6;
        public static int logging_in = 0x7f1300a7;
        public static int login = 0x7f1300a8;
        public static int login_with_username = 0x7f1300a9;
        public static int mdm_set_customer_url_description = 0x7f1300d0;
        public static int mdm_set_production_customer_url = 0x7f1300d1;
        public static int mdm_set_staging_customer_url = 0x7f1300d2;
        public static int mdm_use_custom_chrome_tabs_title = 0x7f1300d3;
        public static int message_release_notes_default = 0x7f1300d4;
        public static int message_update_available = 0x7f1300d5;
        public static int message_update_recommended = 0x7f1300d6;
        public static int message_update_recommended_no_date = 0x7f1300d7;
        public static int message_update_recommended_one_day = 0x7f1300d8;
        public static int message_update_required = 0x7f1300d9;
        public static int morning_greeting = 0x7f1300da;
        public static int no = 0x7f130119;
        public static int no_account_found = 0x7f13011a;
        public static int no_web_browser_installed = 0x7f13011b;
        public static int notification_access_revoked_clean_data_content_text = 0x7f13011d;
        public static int notification_channel_milo_auth_description = 0x7f13011f;
        public static int pin = 0x7f130127;
        public static int pin_explanation = 0x7f130128;
        public static int pin_not_set = 0x7f130129;
        public static int pin_set = 0x7f13012a;
        public static int preference_security_title = 0x7f13012f;
        public static int recover = 0x7f130133;
        public static int recovering = 0x7f130134;
        public static int revoke = 0x7f130136;
        public static int revoke_access_explanation = 0x7f130137;
        public static int revoke_access_now = 0x7f130138;
        public static int revoke_account_data_failure = 0x7f130139;
        public static int revoke_by_user = 0x7f13013a;
        public static int revoke_description = 0x7f13013b;
        public static int revoke_from_employee_portal = 0x7f13013c;
        public static int revoke_incorrect_local_time = 0x7f13013d;
        public static int revoke_no_valid_app = 0x7f13013e;
        public static int revoke_no_valid_app_token = 0x7f13013f;
        public static int revoke_no_valid_device = 0x7f130140;
        public static int revoke_no_valid_device_token = 0x7f130141;
        public static int revoke_no_valid_employment = 0x7f130142;
        public static int revoke_no_valid_token_type = 0x7f130143;
        public static int revoke_reason_unknown = 0x7f130144;
        public static int revoke_recover_explanation = 0x7f130145;
        public static int revoke_revoked_device = 0x7f130146;
        public static int revoke_too_many_failed_pin_attempts = 0x7f130147;
        public static int revoking_busy = 0x7f130148;
        public static int service_description_access_granted = 0x7f13014e;
        public static int service_description_access_revoked = 0x7f13014f;
        public static int set_pin_now = 0x7f130150;
        public static int sign_off = 0x7f130153;
        public static int sign_out = 0x7f130154;
        public static int switch_to_staging = 0x7f130157;
        public static int text_button_connection_settings_back = 0x7f130159;
        public static int title_new_in_this_version = 0x7f13015a;
        public static int title_update_available = 0x7f13015b;
        public static int title_update_recommended = 0x7f13015c;
        public static int title_update_required = 0x7f13015d;
        public static int title_what_is_new = 0x7f13015e;
        public static int unlock_with_biometric = 0x7f130160;
        public static int unsafe_pin_alert_message = 0x7f130161;
        public static int unsafe_pin_alert_title = 0x7f130162;
        public static int update_app_question = 0x7f130163;
        public static int update_later = 0x7f130164;
        public static int update_now = 0x7f130165;
        public static int use_pin = 0x7f130166;
        public static int use_staging_environment = 0x7f130167;
        public static int webview_title = 0x7f13016a;
        public static int welcome = 0x7f13016b;
        public static int what_is_new = 0x7f13016c;
        public static int yes = 0x7f13016d;
    }

    public static final class style {
        private style() {}

        public static int MiloAuthTheme = 0x7f14013f;
        public static int OnsShadowCard = 0x7f140143;
        public static int PinCodeActionButton = 0x7f140144;
        public static int PinCodeBox = 0x7f140145;
        public static int PinCodeButton = 0x7f140146;
        public static int PinCodeButtonRow = 0x7f140147;
        public static int PinCodeCardBase = 0x7f140148;
        public static int PinShadowCard = 0x7f140149;
    }

    public static final class xml {
        private xml() {}

        public static int auth_preferences = 0x7f160000;
        public static int authenticator = 0x7f160001;
        public static int mdm_config = 0x7f160003;
    }
}
