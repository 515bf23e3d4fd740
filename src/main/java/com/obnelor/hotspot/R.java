package com.obnelor.hotspot;

public final class R {
    public static final class drawable {
        public static final int ic_bell          = 0x7f02000B;
        public static final int ic_users         = 0x7f02002E;
        public static final int ic_wallet        = 0x7f02002F;
        public static final int ic_gear          = 0x7f020018;
        public static final int ic_home          = 0x7f020019;
        public static final int ic_wifi          = 0x7f020030;
        public static final int ic_router        = 0x7f020027;
        public static final int ic_lock          = 0x7f02001E;
        public static final int ic_plus          = 0x7f020023;
        public static final int ic_minus         = 0x7f020020;
        public static final int ic_check         = 0x7f02000F;
        public static final int ic_chev          = 0x7f020010;
        public static final int ic_dropdown      = 0x7f020016;
        public static final int ic_refresh       = 0x7f020026;
        public static final int ic_bolt          = 0x7f02000C;
        public static final int ic_chart         = 0x7f02000D;
        public static final int ic_ticket        = 0x7f02002C;
        public static final int ic_network       = 0x7f020021;
        public static final int ic_info          = 0x7f02001A;
        public static final int ic_qr            = 0x7f020025;
        public static final int ic_print         = 0x7f020024;
        public static final int ic_share         = 0x7f020029;
        public static final int ic_logout        = 0x7f02001F;
        public static final int ic_search        = 0x7f020028;
        public static final int ic_copy          = 0x7f020013;
        public static final int ic_edit          = 0x7f020017;
        public static final int ic_trash         = 0x7f02002D;
        public static final int ic_layers        = 0x7f02001D;
        public static final int ic_code          = 0x7f020012;
        public static final int ic_team          = 0x7f02002B;
        public static final int ic_chat          = 0x7f02000E;
        public static final int ic_clock         = 0x7f020011;
        public static final int ic_dots          = 0x7f020014;
        public static final int ic_back          = 0x7f02000A;
        public static final int ic_play          = 0x7f020022;
        public static final int ic_shield        = 0x7f02002A;
        public static final int ic_download      = 0x7f020015;
        public static final int ic_launcher_background = 0x7f02001B;
        public static final int ic_launcher_foreground = 0x7f02001C;
        public static final int dialog_bg_verde  = 0x7f020008;
        public static final int dialog_bg_azul   = 0x7f020005;
        public static final int dialog_bg_cian   = 0x7f020006;
        public static final int dialog_bg_ambar  = 0x7f020004;
        public static final int dialog_bg_grafito = 0x7f020007;
        public static final int dialog_bg_violeta = 0x7f020009;
        public static final int splash_verde     = 0x7f020035;
        public static final int splash_azul      = 0x7f020032;
        public static final int splash_cian      = 0x7f020033;
        public static final int splash_ambar     = 0x7f020031;
        public static final int splash_grafito   = 0x7f020034;
        public static final int splash_violeta   = 0x7f020036;
    }
    public static final class font {
        public static final int inter_regular    = 0x7f030002;
        public static final int inter_medium     = 0x7f030001;
        public static final int inter_semibold   = 0x7f030003;
        public static final int inter_bold       = 0x7f030000;
        public static final int jetbrains_mono   = 0x7f030004;
        public static final int jetbrains_mono_bold = 0x7f030005;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class color {
        public static final int wb_background = 0x7f010000;
        public static final int wb_icon_bg    = 0x7f010001;
        public static final int wb_icon_fg    = 0x7f010002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
    public static final class xml {
        public static final int data_extraction_rules = 0x7f070000;
        public static final int network_security_config = 0x7f070001;
    }
    public static final class style {
        public static final int Theme_ObneLor               = 0x7f060000;
        public static final int Theme_ObneLor_BaseDark      = 0x7f060003;
        public static final int Theme_ObneLor_BaseLight     = 0x7f060004;
        public static final int Theme_ObneLor_Verde         = 0x7f06000E;
        public static final int Theme_ObneLor_Azul          = 0x7f060002;
        public static final int Theme_ObneLor_Claro         = 0x7f060005;
        public static final int Theme_ObneLor_Grafito       = 0x7f06000D;
        public static final int Theme_ObneLor_Violeta       = 0x7f06000F;
        public static final int Theme_ObneLor_Ambar         = 0x7f060001;
        public static final int Theme_ObneLor_Dialog        = 0x7f060006;
        public static final int Theme_ObneLor_DialogVerde   = 0x7f06000B;
        public static final int Theme_ObneLor_DialogAzul    = 0x7f060008;
        public static final int Theme_ObneLor_DialogClaro   = 0x7f060009;
        public static final int Theme_ObneLor_DialogAmbar   = 0x7f060007;
        public static final int Theme_ObneLor_DialogGrafito = 0x7f06000A;
        public static final int Theme_ObneLor_DialogVioleta = 0x7f06000C;
    }
}
