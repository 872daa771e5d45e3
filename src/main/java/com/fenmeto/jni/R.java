package com.fenmeto.jni;

public final class R {
    public static final class anim {
        public static final int alpha_rotate = 0x7f040000;
        public static final int alpha_scale = 0x7f040001;
        public static final int alpha_scale_rotate = 0x7f040002;
        public static final int alpha_scale_translate = 0x7f040003;
        public static final int alpha_scale_translate_rotate = 0x7f040004;
        public static final int alpha_translate = 0x7f040005;
        public static final int alpha_translate_rotate = 0x7f040006;
        public static final int cycle_7 = 0x7f040007;
        public static final int fade = 0x7f040009;
        public static final int hold = 0x7f04000a;
        public static final int hyperspace_in = 0x7f04000b;
        public static final int hyperspace_out = 0x7f04000c;
        public static final int my_alpha_action = 0x7f04000f;
        public static final int my_rotate_action = 0x7f040010;
        public static final int my_scale_action = 0x7f040011;
        public static final int my_translate_action = 0x7f040012;
        public static final int myanimation_simple = 0x7f040013;
        public static final int myown_design = 0x7f040014;
        public static final int push_left_in = 0x7f040017;
        public static final int push_left_out = 0x7f040018;
        public static final int push_up_in = 0x7f040019;
        public static final int push_up_out = 0x7f04001a;
        public static final int rotation = 0x7f04001c;
        public static final int scale_rotate = 0x7f04001d;
        public static final int scale_translate = 0x7f04001e;
        public static final int scale_translate_rotate = 0x7f04001f;
        public static final int shake = 0x7f040020;
        public static final int slide_left = 0x7f040021;
        public static final int slide_right = 0x7f040022;
        public static final int slide_top_to_bottom = 0x7f040023;
        public static final int trans_left_in = 0x7f040024;
        public static final int trans_left_out = 0x7f040025;
        public static final int trans_right_in = 0x7f040026;
        public static final int trans_right_out = 0x7f040027;
        public static final int translate_rotate = 0x7f040028;
        public static final int wave_scale = 0x7f04003b;
        public static final int zoom_enter = 0x7f04003c;
        public static final int zoom_exit = 0x7f04003d;
    }

    public static final class drawable {
        public static final int bar_black = 0x7f020018;
        public static final int btn_back = 0x7f020025;
        public static final int btn_back_gray = 0x7f020026;
        public static final int btn_back_style = 0x7f020027;
        public static final int btn_common = 0x7f020030;
        public static final int btn_common_gray = 0x7f020031;
        public static final int btn_common_style = 0x7f020032;
        public static final int ic_launcher = 0x7f0200c3;
        public static final int icon = 0x7f0200c4;
    }

    public static final class id {
        public static final int chkClear = 0x7f0800d9;
        public static final int chkOption = 0x7f0800da;
        public static final int frmAccessory = 0x7f0800d5;
        public static final int frmIcon = 0x7f0800d2;
        public static final int frmRow = 0x7f0800d1;
        public static final int imgIcon = 0x7f0800d3;
        public static final int lblName = 0x7f0800d4;
        public static final int lblValue = 0x7f0800d6;
        public static final int lstEntries = 0x7f0800db;
        public static final int lstOptions = 0x7f0800dc;
        public static final int pgsLoading = 0x7f08019e;
        public static final int txtInput = 0x7f080113;
        public static final int txtLoading = 0x7f0801a0;
        public static final int txtName = 0x7f080189;
        public static final int txtPercent = 0x7f08019f;
        public static final int txtProgress = 0x7f0801bd;
        public static final int txtSelected = 0x7f08018a;
        public static final int txtValue = 0x7f0800d8;
        public static final int vwProgress = 0x7f0801bc;
        public static final int vwValue = 0x7f0800d7;
        public static final int videoview = 0x7f08019d;
    }

    public static final class layout {
        public static final int entry = 0x7f03002c;
        public static final int form = 0x7f03002d;
        public static final int header = 0x7f030036;
        public static final int input = 0x7f030039;
        public static final int option = 0x7f03005a;
        public static final int player = 0x7f030062;
        public static final int progress = 0x7f030070;
        public static final int simple_list_item_3 = 0x7f030082;
    }

    public static final class string {
        public static final int btn_back = 0x7f060006;
        public static final int btn_submit = 0x7f060007;
        public static final int msg_character = 0x7f06000a;
        public static final int title_input = 0x7f060009;
        public static final int txt_bufferring = 0x7f060008;
    }
}
