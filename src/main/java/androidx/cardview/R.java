package androidx.cardview;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        static {
            cardViewStyle = 2130903195;
            cardBackgroundColor = 2130903188;
            cardCornerRadius = 2130903189;
            cardElevation = 2130903190;
            cardMaxElevation = 2130903192;
            cardPreventCornerOverlap = 2130903193;
            cardUseCompatPadding = 2130903194;
            contentPadding = 2130903338;
            contentPaddingBottom = 2130903339;
            contentPaddingLeft = 2130903341;
            contentPaddingRight = 2130903342;
            contentPaddingTop = 2130903344;
        }

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        static {
            cardview_light_background = 2131034157;
            cardview_dark_background = 2131034156;
            cardview_shadow_start_color = 2131034159;
            cardview_shadow_end_color = 2131034158;
        }

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 2131100391;
        public static final int cardview_default_radius = 2131100392;

        static {
            cardview_compat_inset_shadow = 2131100390;
        }

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820560;
        public static final int CardView;
        public static final int CardView_Dark = 2131820841;
        public static final int CardView_Light = 2131820842;

        static {
            CardView = 2131820840;
        }

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        static {
            CardView = new int[]{16843071, 16843072, 2130903188, 2130903189, 2130903190, 2130903192, 2130903193, 2130903194, 2130903338, 2130903339, 2130903341, 2130903342, 2130903344};
            CardView_android_minWidth = 0;
            CardView_android_minHeight = 1;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
        }

        private styleable() {
        }
    }

    private R() {
    }
}
