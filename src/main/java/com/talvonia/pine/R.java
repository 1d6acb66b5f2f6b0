package com.talvonia.pine;

public final class R {
    public static final class anim {
    }

    public static final class array {
    }

    public static final class attr {
        public static final int adSize = 2130772012;
        public static final int adSizes = 2130772013;
        public static final int adUnitId = 2130772014;
        public static final int buttonSize = 2130772047;
        public static final int circleCrop = 2130772037;
        public static final int colorScheme = 2130772048;
        public static final int font = 2130772033;
        public static final int fontProviderAuthority = 2130772026;
        public static final int fontProviderCerts = 2130772029;
        public static final int fontProviderFetchStrategy = 2130772030;
        public static final int fontProviderFetchTimeout = 2130772031;
        public static final int fontProviderPackage = 2130772027;
        public static final int fontProviderQuery = 2130772028;
        public static final int fontStyle = 2130772032;
        public static final int fontWeight = 2130772034;
        public static final int imageAspectRatio = 2130772036;
        public static final int imageAspectRatioAdjust = 2130772035;
        public static final int scopeUris = 2130772049;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131492864;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131361827;
        public static final int common_google_signin_btn_text_dark_default = 2131361798;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361799;
        public static final int common_google_signin_btn_text_dark_focused = 2131361800;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361801;
        public static final int common_google_signin_btn_text_light = 2131361828;
        public static final int common_google_signin_btn_text_light_default = 2131361802;
        public static final int common_google_signin_btn_text_light_disabled = 2131361803;
        public static final int common_google_signin_btn_text_light_focused = 2131361804;
        public static final int common_google_signin_btn_text_light_pressed = 2131361805;
        public static final int common_google_signin_btn_tint = 2131361829;
        public static final int notification_action_color_filter = 2131361793;
        public static final int notification_icon_bg_color = 2131361821;
        public static final int primary_text_default_material_dark = 2131361823;
        public static final int ripple_material_light = 2131361824;
        public static final int secondary_text_default_material_dark = 2131361825;
        public static final int secondary_text_default_material_light = 2131361826;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165203;
        public static final int compat_button_inset_vertical_material = 2131165204;
        public static final int compat_button_padding_horizontal_material = 2131165205;
        public static final int compat_button_padding_vertical_material = 2131165206;
        public static final int compat_control_corner_material = 2131165207;
        public static final int notification_action_icon_size = 2131165218;
        public static final int notification_action_text_size = 2131165219;
        public static final int notification_big_circle_margin = 2131165220;
        public static final int notification_content_margin_start = 2131165197;
        public static final int notification_large_icon_height = 2131165221;
        public static final int notification_large_icon_width = 2131165222;
        public static final int notification_main_column_padding_top = 2131165198;
        public static final int notification_media_narrow_margin = 2131165199;
        public static final int notification_right_icon_size = 2131165223;
        public static final int notification_right_side_padding_top = 2131165196;
        public static final int notification_small_icon_background_padding = 2131165224;
        public static final int notification_small_icon_size_as_large = 2131165225;
        public static final int notification_subtext_size = 2131165226;
        public static final int notification_top_pad = 2131165227;
        public static final int notification_top_pad_large_text = 2131165228;
    }

    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int common_full_open_on_phone = 2130837506;
        public static final int common_google_signin_btn_icon_dark = 2130837507;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837508;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837509;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837510;
        public static final int common_google_signin_btn_icon_disabled = 2130837511;
        public static final int common_google_signin_btn_icon_light = 2130837512;
        public static final int common_google_signin_btn_icon_light_focused = 2130837513;
        public static final int common_google_signin_btn_icon_light_normal = 2130837514;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837515;
        public static final int common_google_signin_btn_text_dark = 2130837516;
        public static final int common_google_signin_btn_text_dark_focused = 2130837517;
        public static final int common_google_signin_btn_text_dark_normal = 2130837518;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837519;
        public static final int common_google_signin_btn_text_disabled = 2130837520;
        public static final int common_google_signin_btn_text_light = 2130837521;
        public static final int common_google_signin_btn_text_light_focused = 2130837522;
        public static final int common_google_signin_btn_text_light_normal = 2130837523;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837524;
        public static final int googleg_disabled_color_18 = 2130837525;
        public static final int googleg_standard_color_18 = 2130837526;
        public static final int notification_action_background = 2130837571;
        public static final int notification_bg = 2130837572;
        public static final int notification_bg_low = 2130837573;
        public static final int notification_bg_low_normal = 2130837574;
        public static final int notification_bg_low_pressed = 2130837575;
        public static final int notification_bg_normal = 2130837576;
        public static final int notification_bg_normal_pressed = 2130837577;
        public static final int notification_icon = 2130837578;
        public static final int notification_icon_background = 2130837579;
        public static final int notification_material_icon = 2130837580;
        public static final int notification_template_icon_bg = 2130837584;
        public static final int notification_template_icon_low_bg = 2130837585;
        public static final int notification_tile_bg = 2130837581;
        public static final int notify_panel_notification_icon_bg = 2130837582;
    }

    public static final class id {
        public static final int action_container = 2131558488;
        public static final int action_divider = 2131558495;
        public static final int action_image = 2131558489;
        public static final int action_text = 2131558490;
        public static final int actions = 2131558505;
        public static final int adjust_height = 2131558429;
        public static final int adjust_width = 2131558430;
        public static final int async = 2131558424;
        public static final int auto = 2131558434;
        public static final int blocking = 2131558425;
        public static final int chronometer = 2131558500;
        public static final int dark = 2131558435;
        public static final int forever = 2131558426;
        public static final int icon = 2131558502;
        public static final int icon_group = 2131558506;
        public static final int icon_only = 2131558431;
        public static final int info = 2131558501;
        public static final int italic = 2131558427;
        public static final int light = 2131558436;
        public static final int line1 = 2131558401;
        public static final int line3 = 2131558402;
        public static final int none = 2131558423;
        public static final int normal = 2131558428;
        public static final int notification_background = 2131558503;
        public static final int notification_main_column = 2131558497;
        public static final int notification_main_column_container = 2131558496;
        public static final int progressBar = 2131558452;
        public static final int right_icon = 2131558504;
        public static final int right_side = 2131558498;
        public static final int standard = 2131558432;
        public static final int tag_transition_group = 2131558411;
        public static final int text = 2131558412;
        public static final int text2 = 2131558413;
        public static final int time = 2131558499;
        public static final int title = 2131558414;
        public static final int wide = 2131558433;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230721;
        public static final int google_play_services_version = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }

    public static final class layout {
        public static final int notification_action = 2130903049;
        public static final int notification_action_tombstone = 2130903050;
        public static final int notification_template_custom_big = 2130903057;
        public static final int notification_template_icon_group = 2130903058;
        public static final int notification_template_part_chronometer = 2130903062;
        public static final int notification_template_part_time = 2130903063;
    }

    public static final class raw {
        public static final int choromatsu_a1_002 = 2131099648;
        public static final int choromatsu_a1_010 = 2131099649;
        public static final int choromatsu_a1_015 = 2131099650;
        public static final int choromatsu_a1_019 = 2131099651;
        public static final int choromatsu_a1_065 = 2131099652;
        public static final int ichimatsu_a1_006 = 2131099653;
        public static final int ichimatsu_a1_012 = 2131099654;
        public static final int ichimatsu_a1_015 = 2131099655;
        public static final int ichimatsu_a1_019 = 2131099656;
        public static final int ichimatsu_a1_071 = 2131099657;
        public static final int iyami_037 = 2131099658;
        public static final int jushimatsu_a1_005 = 2131099659;
        public static final int jushimatsu_a1_011 = 2131099660;
        public static final int jushimatsu_a1_015 = 2131099661;
        public static final int jushimatsu_a1_019 = 2131099662;
        public static final int jushimatsu_a1_067 = 2131099663;
        public static final int karamatsu_a1_001 = 2131099664;
        public static final int karamatsu_a1_011 = 2131099665;
        public static final int karamatsu_a1_015 = 2131099666;
        public static final int karamatsu_a1_019 = 2131099667;
        public static final int karamatsu_a1_064 = 2131099668;
        public static final int okaasan_007 = 2131099669;
        public static final int okaasan_018 = 2131099670;
        public static final int osomatsu_a1_004 = 2131099671;
        public static final int osomatsu_a1_005 = 2131099672;
        public static final int osomatsu_a1_015 = 2131099673;
        public static final int osomatsu_a1_019 = 2131099674;
        public static final int osomatsu_a1_069 = 2131099675;
        public static final int otousan_001 = 2131099676;
        public static final int otousan_005 = 2131099677;
        public static final int se_clear = 2131099678;
        public static final int se_gacha_rare = 2131099679;
        public static final int se_levelup = 2131099680;
        public static final int se_tengoku = 2131099681;
        public static final int todomatsu_a1_007 = 2131099682;
        public static final int todomatsu_a1_015 = 2131099683;
        public static final int todomatsu_a1_019 = 2131099684;
        public static final int todomatsu_a1_020 = 2131099685;
        public static final int todomatsu_a1_062 = 2131099686;
    }

    public static final class string {
        public static final int app_name = 2131296284;
        public static final int common_google_play_services_enable_button = 2131296256;
        public static final int common_google_play_services_enable_text = 2131296257;
        public static final int common_google_play_services_enable_title = 2131296258;
        public static final int common_google_play_services_install_button = 2131296259;
        public static final int common_google_play_services_install_text = 2131296260;
        public static final int common_google_play_services_install_title = 2131296261;
        public static final int common_google_play_services_notification_ticker = 2131296263;
        public static final int common_google_play_services_unknown_issue = 2131296264;
        public static final int common_google_play_services_unsupported_text = 2131296265;
        public static final int common_google_play_services_update_button = 2131296266;
        public static final int common_google_play_services_update_text = 2131296267;
        public static final int common_google_play_services_update_title = 2131296268;
        public static final int common_google_play_services_updating_text = 2131296269;
        public static final int common_google_play_services_wear_update_text = 2131296270;
        public static final int common_open_on_phone = 2131296271;
        public static final int common_signin_button_text = 2131296272;
        public static final int common_signin_button_text_long = 2131296273;
        public static final int status_bar_notification_info_overflow = 2131296283;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131427330;
        public static final int TextAppearance_Compat_Notification_Info = 2131427331;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427345;
        public static final int TextAppearance_Compat_Notification_Time = 2131427334;
        public static final int TextAppearance_Compat_Notification_Title = 2131427336;
        public static final int Theme_IAPTheme = 2131427349;
        public static final int Widget_Compat_NotificationActionContainer = 2131427338;
        public static final int Widget_Compat_NotificationActionText = 2131427339;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130772012, 2130772013, 2130772014};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{2130772026, 2130772027, 2130772028, 2130772029, 2130772030, 2130772031};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772032, 2130772033, 2130772034};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] LoadingImageView = new int[]{2130772035, 2130772036, 2130772037};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772047, 2130772048, 2130772049};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class xml {
        public static final int filepaths = 2131034112;
    }
}
