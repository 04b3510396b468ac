package com.ixsanex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_attach = 0x7f070087;
        public static int ic_autorenew = 0x7f070088;
        public static int ic_copy = 0x7f070091;
        public static int ic_image = 0x7f070092;
        public static int ic_info = 0x7f070093;
        public static int ic_key = 0x7f070094;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ic_lock = 0x7f070098;
        public static int ic_lock_open = 0x7f070099;
        public static int ic_save = 0x7f0700a1;
        public static int ic_share = 0x7f0700a3;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001e;
        public static int decrypt = 0x7f100036;
        public static int encrypt = 0x7f100037;
        public static int password = 0x7f1000ad;
        public static int repeat_password = 0x7f1000b7;
        public static int message = 0x7f10006a;
        public static int hidden_text = 0x7f10003f;
        public static int choose_image = 0x7f100032;
        public static int image = 0x7f100042;
        public static int protection = 0x7f1000b6;
        public static int generate = 0x7f10003d;
        public static int password_dec_helper = 0x7f1000ae;
        public static int password_helper = 0x7f1000af;
        public static int share = 0x7f1000be;
        public static int style = 0x7f1000c2;
        public static int nav_encrypt = 0x7f1000ac;
        public static int nav_decrypt = 0x7f1000ab;
        public static int copy = 0x7f100035;
        public static int mode_text = 0x7f10006c;
        public static int send_as_file = 0x7f1000bd;
        public static int what_to_hide = 0x7f1000c3;
        public static int hidden_file = 0x7f10003e;
        public static int choose_file = 0x7f100030;
        public static int choose_file_meta = 0x7f100031;
        public static int password_optional = 0x7f1000b0;
        public static int add_keyfile = 0x7f10001c;
        public static int save = 0x7f1000b8;
        public static int mode_file = 0x7f10006b;
        public static int about = 0x7f10001b;
        public static int choose_image_meta = 0x7f100033;
    }

    public static final class color {
        private color() {}

        public static int console_bg = 0x7f05002f;
        public static int console_fg = 0x7f050030;
        public static int launcher_bg = 0x7f050061;
        public static int md_on_primary = 0x7f0502b9;
        public static int md_on_primary_container = 0x7f0502ba;
        public static int md_on_secondary_container = 0x7f0502bb;
        public static int md_primary = 0x7f0502bc;
        public static int md_primary_container = 0x7f0502bd;
        public static int md_secondary_container = 0x7f0502be;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int page_decrypt = 0x7f0b0068;
        public static int page_encrypt = 0x7f0b0069;
    }

    public static final class id {
        private id() {}

        public static int toolbar = 0x7f0801db;
        public static int appBar = 0x7f08004b;
        public static int pageEncrypt = 0x7f08015b;
        public static int pageDecrypt = 0x7f08015a;
        public static int mode = 0x7f080114;
        public static int modeText = 0x7f080116;
        public static int modeFile = 0x7f080115;
        public static int textLayout = 0x7f0801c8;
        public static int textInput = 0x7f0801c7;
        public static int imageCard = 0x7f0800e2;
        public static int imgName = 0x7f0800e4;
        public static int imgMeta = 0x7f0800e3;
        public static int imgThumb = 0x7f0800e5;
        public static int encImage = 0x7f0800a9;
        public static int pwInput = 0x7f08016c;
        public static int pwLayout = 0x7f08016d;
        public static int styleLayout = 0x7f0801b3;
        public static int styleInput = 0x7f0801b2;
        public static int strengthRow = 0x7f0801af;
        public static int strength = 0x7f0801ae;
        public static int strengthText = 0x7f0801b0;
        public static int generate = 0x7f0800ce;
        public static int encTitle = 0x7f0800b0;
        public static int encProgress = 0x7f0800ac;
        public static int encryptBtn = 0x7f0800b1;
        public static int encResult = 0x7f0800ad;
        public static int encMeta = 0x7f0800ab;
        public static int encSave = 0x7f0800ae;
        public static int encShare = 0x7f0800af;
        public static int fileCard = 0x7f0800bb;
        public static int fileName = 0x7f0800bd;
        public static int fileMeta = 0x7f0800bc;
        public static int fileThumb = 0x7f0800be;
        public static int decPwLayout = 0x7f080083;
        public static int decPwInput = 0x7f080082;
        public static int decText = 0x7f080087;
        public static int decImage = 0x7f08007f;
        public static int decryptBtn = 0x7f08008b;
        public static int consoleCard = 0x7f080071;
        public static int console = 0x7f080070;
        public static int decResult = 0x7f080084;
        public static int decLabel = 0x7f080081;
        public static int decCopy = 0x7f08007e;
        public static int decSave = 0x7f080085;
        public static int decShare = 0x7f080086;
        public static int nav = 0x7f080136;
        public static int action_about = 0x7f080030;
        public static int scroll = 0x7f08017f;
        public static int root = 0x7f080177;
        public static int decKeyfile = 0x7f080080;
        public static int confirmLayout = 0x7f08006e;
        public static int confirmInput = 0x7f08006d;
        public static int nav_encrypt = 0x7f080138;
        public static int nav_decrypt = 0x7f080137;
        public static int encKeyfile = 0x7f0800aa;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 0x7f0d0000;
        public static int top_bar = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}

        public static int Section = 0x7f110155;
        public static int Theme_Coded7 = 0x7f110222;
    }

    public static final class xml {
        private xml() {}

        public static int no_backup = 0x7f130000;
    }
}
