package com.fenmeto.util;

public final class R {
    public static final class anim {
        public static final int alpha_rotate = 2130968576;
        public static final int alpha_scale = 2130968577;
        public static final int alpha_scale_rotate = 2130968578;
        public static final int alpha_scale_translate = 2130968579;
        public static final int alpha_scale_translate_rotate = 2130968580;
        public static final int alpha_translate = 2130968581;
        public static final int alpha_translate_rotate = 2130968582;
        public static final int cycle_7 = 2130968583;
        public static final int fade = 2130968585;
        public static final int hold = 2130968586;
        public static final int hyperspace_in = 2130968587;
        public static final int hyperspace_out = 2130968588;
        public static final int my_alpha_action = 2130968591;
        public static final int my_rotate_action = 2130968592;
        public static final int my_scale_action = 2130968593;
        public static final int my_translate_action = 2130968594;
        public static final int myanimation_simple = 2130968595;
        public static final int myown_design = 2130968596;
        public static final int push_left_in = 2130968599;
        public static final int push_left_out = 2130968600;
        public static final int push_up_in = 2130968601;
        public static final int push_up_out = 2130968602;
        public static final int rotation = 2130968604;
        public static final int scale_rotate = 2130968605;
        public static final int scale_translate = 2130968606;
        public static final int scale_translate_rotate = 2130968607;
        public static final int shake = 2130968608;
        public static final int slide_left = 2130968609;
        public static final int slide_right = 2130968610;
        public static final int slide_top_to_bottom = 2130968611;
        public static final int trans_left_in = 2130968612;
        public static final int trans_left_out = 2130968613;
        public static final int trans_right_in = 2130968614;
        public static final int trans_right_out = 2130968615;
        public static final int translate_rotate = 2130968616;
        public static final int wave_scale = 2130968635;
        public static final int zoom_enter = 2130968636;
        public static final int zoom_exit = 2130968637;

    }

    public static final class drawable {
        public static final int bar_black = 2130837528;
        public static final int btn_back = 2130837541;
        public static final int btn_back_gray = 2130837542;
        public static final int btn_back_style = 2130837543;
        public static final int btn_common = 2130837552;
        public static final int btn_common_gray = 2130837553;
        public static final int btn_common_style = 2130837554;
        public static final int ic_launcher = 2130837699;

    }

    public static final class id {
        public static final int chkClear = 2131230937;
        public static final int chkOption = 2131230938;
        public static final int frmAccessory = 2131230933;
        public static final int frmIcon = 2131230930;
        public static final int frmRow = 2131230929;
        public static final int imgIcon = 2131230931;
        public static final int lblName = 2131230932;
        public static final int lblValue = 2131230934;
        public static final int lstEntries = 2131230939;
        public static final int lstOptions = 2131230940;
        public static final int pgsLoading = 2131231134;
        public static final int txtInput = 2131230995;
        public static final int txtLoading = 2131231136;
        public static final int txtName = 2131231113;
        public static final int txtPercent = 2131231135;
        public static final int txtProgress = 2131231165;
        public static final int txtSelected = 2131231114;
        public static final int txtValue = 2131230936;
        public static final int videoview = 2131231133;
        public static final int vwProgress = 2131231164;
        public static final int vwValue = 2131230935;

    }

    public static final class layout {
        public static final int entry = 2130903084;
        public static final int form = 2130903085;
        public static final int header = 2130903094;
        public static final int input = 2130903097;
        public static final int option = 2130903130;
        public static final int player = 2130903138;
        public static final int progress = 2130903152;
        public static final int simple_list_item_3 = 2130903170;
    }

    public static final class string {
        public static final int btn_back = 2131099654;
        public static final int btn_submit = 2131099655;
        public static final int msg_character = 2131099658;
        public static final int title_input = 2131099657;
        public static final int txt_bufferring = 2131099656;
    }
}
