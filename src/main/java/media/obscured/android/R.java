package media.obscured.android;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130903051;

        private color() {}
    }

    public static final class drawable {
        public static int prism_appicon_dark_1024 = 2131034475;
        public static int prism_mark_gradient_64 = 2131034476;

        private drawable() {}
    }

    public static final class id {
        public static int quest_control_panel = 2131165489;
        public static int quest_video_panel = 2131165490;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }

    public static final class style {
        public static int Theme_ObscuredMedia = 2131558443;
        public static int Theme_ObscuredMedia_Spatial = 2131558444;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {}
    }
}
