package com.example.sirrusgarson;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_foreground=0x7f07008b;
        public static int ic_launcher_background=0x7f07008a;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher_round=0x7f0d0001;
        public static int ic_launcher=0x7f0d0000;
        private mipmap() {}
    }
    public static final class layout {
        public static int activity_web=0x7f0b001d;
        public static int activity_setup=0x7f0b001c;
        private layout() {}
    }
    public static final class id {
        public static int statusText=0x7f080181;
        public static int portInput=0x7f08013b;
        public static int settingsBtn=0x7f080164;
        public static int connectBtn=0x7f08006c;
        public static int resetBtn=0x7f080145;
        public static int ipInput=0x7f0800c5;
        public static int webView=0x7f0801c0;
        private id() {}
    }
    public static final class string {
        public static int app_name=0x7f0f001c;
        private string() {}
    }
    public static final class style {
        public static int Theme_SirrusGarson=0x7f100271;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f120000;
        public static int data_extraction_rules=0x7f120001;
        public static int file_paths=0x7f120002;
        private xml() {}
    }
    public static final class color {
        public static int white=0x7f0502eb;
        public static int teal_200=0x7f0502e7;
        public static int purple_200=0x7f0502d8;
        public static int teal_700=0x7f0502e8;
        public static int purple_700=0x7f0502da;
        public static int black=0x7f050021;
        public static int purple_500=0x7f0502d9;
        private color() {}
    }
}
