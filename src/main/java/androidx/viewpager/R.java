package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int alpha = 2130903082;
        public static final int font = 2130903189;
        public static final int fontProviderAuthority = 2130903191;
        public static final int fontProviderCerts = 2130903192;
        public static final int fontProviderFetchStrategy = 2130903194;
        public static final int fontProviderFetchTimeout = 2130903195;
        public static final int fontProviderPackage = 2130903196;
        public static final int fontProviderQuery = 2130903197;
        public static final int fontStyle = 2130903199;
        public static final int fontVariationSettings = 2130903200;
        public static final int fontWeight = 2130903201;
        public static final int ttcIndex = 2130903339;

        private attr() {
        }
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131034180;
        public static final int notification_icon_bg_color = 2131034181;
        public static final int ripple_material_light = 2131034195;
        public static final int secondary_text_default_material_light = 2131034197;

        private color() {
        }
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131099729;
        public static final int compat_button_inset_vertical_material = 2131099730;
        public static final int compat_button_padding_horizontal_material = 2131099731;
        public static final int compat_button_padding_vertical_material = 2131099732;
        public static final int compat_control_corner_material = 2131099733;
        public static final int compat_notification_large_icon_max_height = 2131099734;
        public static final int compat_notification_large_icon_max_width = 2131099735;
        public static final int notification_action_icon_size = 2131099745;
        public static final int notification_action_text_size = 2131099746;
        public static final int notification_big_circle_margin = 2131099747;
        public static final int notification_content_margin_start = 2131099748;
        public static final int notification_large_icon_height = 2131099749;
        public static final int notification_large_icon_width = 2131099750;
        public static final int notification_main_column_padding_top = 2131099751;
        public static final int notification_media_narrow_margin = 2131099752;
        public static final int notification_right_icon_size = 2131099753;
        public static final int notification_right_side_padding_top = 2131099754;
        public static final int notification_small_icon_background_padding = 2131099755;
        public static final int notification_small_icon_size_as_large = 2131099756;
        public static final int notification_subtext_size = 2131099757;
        public static final int notification_top_pad = 2131099758;
        public static final int notification_top_pad_large_text = 2131099759;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int notification_action_background = 2131165324;
        public static final int notification_bg = 2131165325;
        public static final int notification_bg_low = 2131165326;
        public static final int notification_bg_low_normal = 2131165327;
        public static final int notification_bg_low_pressed = 2131165328;
        public static final int notification_bg_normal = 2131165329;
        public static final int notification_bg_normal_pressed = 2131165330;
        public static final int notification_icon_background = 2131165331;
        public static final int notification_template_icon_bg = 2131165333;
        public static final int notification_template_icon_low_bg = 2131165334;
        public static final int notification_tile_bg = 2131165335;
        public static final int notify_panel_notification_icon_bg = 2131165336;

        private drawable() {
        }
    }

    public static final class id {

        public static final int action_container = 2131230857;
        public static final int action_divider = 2131230859;
        public static final int action_image = 2131230860;
        public static final int action_text = 2131230866;
        public static final int actions = 2131230867;
        public static final int async = 2131230896;
        public static final int blocking = 2131230924;
        public static final int chronometer = 2131231069;
        public static final int forever = 2131231150;
        public static final int icon = 2131231193;
        public static final int icon_group = 2131231194;
        public static final int info = 2131231231;
        public static final int italic = 2131231271;
        public static final int line1 = 2131231556;
        public static final int line3 = 2131231557;
        public static final int normal = 2131231604;
        public static final int notification_background = 2131231605;
        public static final int notification_main_column = 2131231606;
        public static final int notification_main_column_container = 2131231607;
        public static final int right_icon = 2131231675;
        public static final int right_side = 2131231676;
        public static final int tag_transition_group = 2131231810;
        public static final int tag_unhandled_key_event_manager = 2131231811;
        public static final int tag_unhandled_key_listeners = 2131231812;
        public static final int text = 2131231814;
        public static final int text2 = 2131231815;
        public static final int time = 2131231821;
        public static final int title = 2131231822;

        private id() {
        }
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131296260;

        private integer() {
        }
    }

    public static final class layout {

        public static final int notification_action = 2131427492;
        public static final int notification_action_tombstone = 2131427493;
        public static final int notification_template_custom_big = 2131427494;
        public static final int notification_template_icon_group = 2131427495;
        public static final int notification_template_part_chronometer = 2131427496;
        public static final int notification_template_part_time = 2131427497;

        private layout() {
        }
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131492904;

        private string() {
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131558640;
        public static final int TextAppearance_Compat_Notification_Info = 2131558641;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558642;
        public static final int TextAppearance_Compat_Notification_Time = 2131558643;
        public static final int TextAppearance_Compat_Notification_Title = 2131558644;
        public static final int Widget_Compat_NotificationActionContainer = 2131558752;
        public static final int Widget_Compat_NotificationActionText = 2131558753;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ColorStateListItem = {
                16843173, 16843551, 16844359, 2130903082, 2130903217
        };
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = {
                2130903191, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196, 2130903197, 2130903198
        };
        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130903189, 2130903199, 2130903200,
                2130903201, 2130903339
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] GradientColor = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051
        };
        public static final int[] GradientColorItem = {
                16843173, 16844052
        };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
