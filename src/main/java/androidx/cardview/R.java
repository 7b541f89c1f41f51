package androidx.cardview;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130903207;
        public static final int cardCornerRadius = 2130903208;
        public static final int cardElevation = 2130903209;
        public static final int cardMaxElevation = 2130903211;
        public static final int cardPreventCornerOverlap = 2130903212;
        public static final int cardUseCompatPadding = 2130903213;
        public static final int cardViewStyle = 2130903214;
        public static final int contentPadding = 2130903360;
        public static final int contentPaddingBottom = 2130903361;
        public static final int contentPaddingLeft = 2130903363;
        public static final int contentPaddingRight = 2130903364;
        public static final int contentPaddingTop = 2130903366;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131034163;
        public static final int cardview_light_background = 2131034164;
        public static final int cardview_shadow_end_color = 2131034165;
        public static final int cardview_shadow_start_color = 2131034166;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131099736;
        public static final int cardview_default_elevation = 2131099737;
        public static final int cardview_default_radius = 2131099738;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820569;
        public static final int CardView = 2131820857;
        public static final int CardView_Dark = 2131820858;
        public static final int CardView_Light = 2131820859;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130903207, 2130903208, 2130903209, 2130903211, 2130903212, 2130903213, 2130903360, 2130903361, 2130903363, 2130903364, 2130903366};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }

    private R() {
    }
}
