package solvara.ir;

public final class R {
    private R() {}

    public static final class color {
        public static int primary       = 2131034865;
        public static int primary_dark  = 2131034866;
        public static int accent        = 2131034137;
        public static int background    = 2131034142;
        public static int surface       = 2131034881;
        private color() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int webView           = 2131231213;
        public static int progressBar       = 2131231074;
        public static int swipeRefreshLayout = 2131231149;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Theme_Solvara = 2131755636;
        private style() {}
    }
}
