package androidx.browser;

public final class R
{
    public static abstract class dimen
    {
        /**
         * Generated resource identifiers for dimension values. Each value must match the entry in the
         * compiled resource table of the same build, so these are never edited by hand and must not be
         * cached across builds.
         */
        public static final int browser_actions_context_menu_max_width = 2131099728;
        public static final int browser_actions_context_menu_min_padding = 2131099729;
        public static final int compat_button_inset_horizontal_material = 2131099749;
        public static final int compat_button_inset_vertical_material = 2131099750;
        public static final int compat_button_padding_horizontal_material = 2131099751;
        public static final int compat_button_padding_vertical_material = 2131099752;
        public static final int compat_control_corner_material = 2131099753;
        public static final int compat_notification_large_icon_max_height = 2131099754;
        public static final int compat_notification_large_icon_max_width = 2131099755;
        public static final int notification_action_icon_size = 2131100002;
        public static final int notification_action_text_size = 2131100003;
        public static final int notification_big_circle_margin = 2131100004;
        public static final int notification_content_margin_start = 2131100005;
        public static final int notification_large_icon_height = 2131100006;
        public static final int notification_large_icon_width = 2131100007;
        public static final int notification_main_column_padding_top = 2131100008;
        public static final int notification_media_narrow_margin = 2131100009;
        public static final int notification_right_icon_size = 2131100010;
        public static final int notification_right_side_padding_top = 2131100011;
        public static final int notification_small_icon_background_padding = 2131100012;
        public static final int notification_small_icon_size_as_large = 2131100013;
        public static final int notification_subtext_size = 2131100014;
        public static final int notification_top_pad = 2131100015;
        public static final int notification_top_pad_large_text = 2131100016;
    
        /**
         * Not meant to be instantiated; only the static constants are used.
         */
        public dimen() {
            super();
        }
    }
}
