package com.selvotro.comics;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070000;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int dl_free_a_en=0x7f020001;
        public static final int dl_free_a_ru=0x7f020002;
        public static final int dl_free_b_en=0x7f020003;
        public static final int dl_free_b_ru=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int light_1=0x7f020006;
        public static final int light_2=0x7f020007;
        public static final int light_3=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int next=0x7f02000a;
        public static final int play_en=0x7f02000b;
        public static final int play_ru=0x7f02000c;
        public static final int prev=0x7f02000d;
        public static final int recycle=0x7f02000e;
        public static final int star_1=0x7f02000f;
        public static final int star_2=0x7f020010;
        public static final int wait=0x7f020011;
        public static final int warspear_10=0x7f020012;
        public static final int warspear_1_1=0x7f020013;
        public static final int warspear_1_2=0x7f020014;
        public static final int warspear_1_3=0x7f020015;
        public static final int warspear_2=0x7f020016;
        public static final int warspear_2_6=0x7f020017;
        public static final int warspear_2_7=0x7f020018;
        public static final int warspear_3=0x7f020019;
        public static final int warspear_3_10=0x7f02001a;
        public static final int warspear_3_2=0x7f02001b;
        public static final int warspear_3_3=0x7f02001c;
        public static final int warspear_3_4=0x7f02001d;
        public static final int warspear_3_5_2=0x7f02001e;
        public static final int warspear_3_5_3=0x7f02001f;
        public static final int warspear_3_6_2=0x7f020020;
        public static final int warspear_3_7=0x7f020021;
        public static final int warspear_3_8=0x7f020022;
        public static final int warspear_3_9=0x7f020023;
        public static final int warspear_4=0x7f020024;
        public static final int warspear_4_2=0x7f020025;
        public static final int warspear_4_3=0x7f020026;
        public static final int warspear_5_1=0x7f020027;
        public static final int warspear_5_2=0x7f020028;
        public static final int warspear_5_3=0x7f020029;
        public static final int warspear_5_4=0x7f02002a;
        public static final int warspear_5_5=0x7f02002b;
        public static final int warspear_5_6=0x7f02002c;
        public static final int warspear_5_7=0x7f02002d;
        public static final int warspear_5_8=0x7f02002e;
        public static final int warspear_6=0x7f02002f;
        public static final int warspear_6_2=0x7f020030;
        public static final int warspear_6_3=0x7f020031;
        public static final int warspear_6_4=0x7f020032;
        public static final int warspear_7_1=0x7f020033;
        public static final int warspear_7_2=0x7f020034;
        public static final int warspear_7_3=0x7f020035;
        public static final int warspear_8_1=0x7f020036;
        public static final int warspear_8_10=0x7f020037;
        public static final int warspear_8_11=0x7f020038;
        public static final int warspear_8_12=0x7f020039;
        public static final int warspear_8_13=0x7f02003a;
        public static final int warspear_8_2=0x7f02003b;
        public static final int warspear_8_3=0x7f02003c;
        public static final int warspear_8_7=0x7f02003d;
        public static final int warspear_8_8=0x7f02003e;
        public static final int warspear_8_9=0x7f02003f;
        public static final int warspear_9_1=0x7f020040;
        public static final int warspear_9_2=0x7f020041;
        public static final int warspear_9_3=0x7f020042;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class raw {
        public static final int music=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int title_activity_main=0x7f060001;
    }
    public static final class style {
        public static final int ComicsTheme=0x7f080000;
    }
    public static final class xml {
        public static final int comics=0x7f040000;
    }
}
