package com.renvorio.mrp;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int rota_left = 0x7f040000;
        public static final int rota_right = 0x7f040001;
    }

    public static final class array {
        public static final int checktouch_entries = 0x7f06000e;
        public static final int checktouch_mode_entryvalues = 0x7f06000f;
        public static final int filter_mode_entryvalues = 0x7f060002;
        public static final int float_button_func_entries = 0x7f060003;
        public static final int font_mode_entries = 0x7f06000b;
        public static final int font_mode_entryvalues = 0x7f06000a;
        public static final int key_titles = 0x7f060006;
        public static final int memsize_entries = 0x7f060005;
        public static final int memsize_entryvalues = 0x7f060001;
        public static final int net_mode_entries = 0x7f06000c;
        public static final int net_mode_entryvalues = 0x7f06000d;
        public static final int scaling_mode_entries = 0x7f060004;
        public static final int scaling_mode_entryvalues = 0x7f060000;
        public static final int screensize_entries = 0x7f060007;
    }

    public static final class attr {
        public static final int centered = 0x7f010006;
        public static final int fillColor = 0x7f01000a;
        public static final int pageColor = 0x7f01000b;
        public static final int radius = 0x7f01000c;
        public static final int selectedColor = 0x7f010007;
        public static final int snap = 0x7f01000d;
        public static final int strokeColor = 0x7f01000e;
        public static final int strokeWidth = 0x7f010008;
        public static final int unselectedColor = 0x7f010009;
        public static final int vpiCirclePageIndicatorStyle = 0x7f010000;
        public static final int vpiIconPageIndicatorStyle = 0x7f010001;
        public static final int vpiLinePageIndicatorStyle = 0x7f010002;
        public static final int vpiTabPageIndicatorStyle = 0x7f010004;
        public static final int vpiTitlePageIndicatorStyle = 0x7f010003;
        public static final int vpiUnderlinePageIndicatorStyle = 0x7f010005;
    }

    public static final class bool {
        public static final int default_circle_indicator_centered = 0x7f0c0000;
        public static final int default_circle_indicator_snap = 0x7f0c0001;
    }

    public static final class color {
        public static final int aliceblue = 0x7f070038;
        public static final int antiquewhite = 0x7f07002e;
        public static final int aqua = 0x7f070087;
        public static final int aquamarine = 0x7f07006c;
        public static final int azure = 0x7f070036;
        public static final int beige = 0x7f070033;
        public static final int bg = 0x7f070001;
        public static final int bg_press = 0x7f070002;
        public static final int bisque = 0x7f07001a;
        public static final int black = 0x7f070096;
        public static final int blanchedalmond = 0x7f070018;
        public static final int blue = 0x7f070092;
        public static final int blueviolet = 0x7f070065;
        public static final int brown = 0x7f07005a;
        public static final int burlywood = 0x7f070040;
        public static final int cadetblue = 0x7f070077;
        public static final int chartreuse = 0x7f07006d;
        public static final int chocolate = 0x7f07004a;
        public static final int color0009 = 0x7f070009;
        public static final int color000a = 0x7f07000a;
        public static final int color000b = 0x7f07000b;
        public static final int color009a = 0x7f07009a;
        public static final int color009b = 0x7f07009b;
        public static final int color009c = 0x7f07009c;
        public static final int coral = 0x7f070024;
        public static final int cornflowerblue = 0x7f070076;
        public static final int cornsilk = 0x7f070014;
        public static final int crimson = 0x7f070043;
        public static final int cyan = 0x7f070088;
        public static final int darkblue = 0x7f070094;
        public static final int darkcyan = 0x7f07008e;
        public static final int darkgoldenrod = 0x7f070052;
        public static final int darkgray = 0x7f070059;
        public static final int darkgreen = 0x7f070091;
        public static final int darkkhaki = 0x7f07004f;
        public static final int darkmagenta = 0x7f070063;
        public static final int darkolivegreen = 0x7f070078;
        public static final int darkorange = 0x7f070023;
        public static final int darkorchid = 0x7f07005c;
        public static final int darkred = 0x7f070064;
        public static final int darksalmon = 0x7f07003d;
        public static final int darkseagreen = 0x7f070061;
        public static final int darkslateblue = 0x7f07007b;
        public static final int darkslategray = 0x7f070081;
        public static final int darkturquoise = 0x7f07008c;
        public static final int darkviolet = 0x7f07005e;
        public static final int deeppink = 0x7f070028;
        public static final int deepskyblue = 0x7f07008d;
        public static final int default_circle_indicator_fill_color = 0x7f070006;
        public static final int default_circle_indicator_page_color = 0x7f070007;
        public static final int default_circle_indicator_stroke_color = 0x7f070008;
        public static final int dimgray = 0x7f070074;
        public static final int dodgerblue = 0x7f070085;
        public static final int fg = 0x7f070003;
        public static final int fg_focus = 0x7f070004;
        public static final int firebrick = 0x7f070053;
        public static final int floralwhite = 0x7f070012;
        public static final int forestgreen = 0x7f070083;
        public static final int fuchsia = 0x7f070029;
        public static final int gainsboro = 0x7f070042;
        public static final int ghostwhite = 0x7f070030;
        public static final int gold = 0x7f07001e;
        public static final int goldenrod = 0x7f070045;
        public static final int grassgreen = 0x7f070097;
        public static final int gray = 0x7f070068;
        public static final int gray_8f = 0x7f070099;
        public static final int gray_cc = 0x7f070098;
        public static final int green = 0x7f070090;
        public static final int greenyellow = 0x7f070057;
        public static final int holo_black = 0x7f070000;
        public static final int honeydew = 0x7f070037;
        public static final int hotpink = 0x7f070025;
        public static final int indianred = 0x7f07004c;
        public static final int indigo = 0x7f070079;
        public static final int item_selected = 0x7f070005;
        public static final int ivory = 0x7f07000e;
        public static final int khaki = 0x7f070039;
        public static final int lavender = 0x7f07003e;
        public static final int lavenderblush = 0x7f070016;
        public static final int lawngreen = 0x7f07006e;
        public static final int lemonchiffon = 0x7f070013;
        public static final int lightblue = 0x7f070058;
        public static final int lightcoral = 0x7f07003a;
        public static final int lightcyan = 0x7f07003f;
        public static final int lightgoldenrodyellow = 0x7f07002c;
        public static final int lightgray = 0x7f070048;
        public static final int lightgreen = 0x7f070060;
        public static final int lightpink = 0x7f070020;
        public static final int lightsalmon = 0x7f070022;
        public static final int lightseagreen = 0x7f070084;
        public static final int lightskyblue = 0x7f070066;
        public static final int lightslategray = 0x7f070070;
        public static final int lightsteelblue = 0x7f070055;
        public static final int lightyellow = 0x7f07000f;
        public static final int lime = 0x7f07008a;
        public static final int limegreen = 0x7f070080;
        public static final int linen = 0x7f07002d;
        public static final int maroon = 0x7f07006b;
        public static final int mediumaquamarine = 0x7f070075;
        public static final int mediumblue = 0x7f070093;
        public static final int mediumorchid = 0x7f070051;
        public static final int mediumpurple = 0x7f07005f;
        public static final int mediumseagreen = 0x7f07007f;
        public static final int mediumslateblue = 0x7f07006f;
        public static final int mediumspringgreen = 0x7f07008b;
        public static final int mediumturquoise = 0x7f07007a;
        public static final int mediumvioletred = 0x7f07004d;
        public static final int midnightblue = 0x7f070086;
        public static final int mintcream = 0x7f070031;
        public static final int mistyrose = 0x7f070019;
        public static final int moccasin = 0x7f07001b;
        public static final int navajowhite = 0x7f07001c;
        public static final int navy = 0x7f070095;
        public static final int oldlace = 0x7f07002b;
        public static final int olive = 0x7f070069;
        public static final int olivedrab = 0x7f070072;
        public static final int orange = 0x7f070021;
        public static final int orangered = 0x7f070027;
        public static final int orchid = 0x7f070046;
        public static final int palegoldenrod = 0x7f07003b;
        public static final int palegreen = 0x7f07005d;
        public static final int paleturquoise = 0x7f070056;
        public static final int palevioletred = 0x7f070044;
        public static final int papayawhip = 0x7f070017;
        public static final int peachpuff = 0x7f07001d;
        public static final int peru = 0x7f07004b;
        public static final int pink = 0x7f07001f;
        public static final int plum = 0x7f070041;
        public static final int powderblue = 0x7f070054;
        public static final int purple = 0x7f07006a;
        public static final int red = 0x7f07002a;
        public static final int rosybrown = 0x7f070050;
        public static final int royalblue = 0x7f07007d;
        public static final int saddlebrown = 0x7f070062;
        public static final int salmon = 0x7f07002f;
        public static final int sandybrown = 0x7f070035;
        public static final int seagreen = 0x7f070082;
        public static final int seashell = 0x7f070015;
        public static final int sienna = 0x7f07005b;
        public static final int silver = 0x7f07004e;
        public static final int skyblue = 0x7f070067;
        public static final int slateblue = 0x7f070073;
        public static final int slategray = 0x7f070071;
        public static final int snow = 0x7f070011;
        public static final int springgreen = 0x7f070089;
        public static final int steelblue = 0x7f07007c;
        public static final int tan = 0x7f070049;
        public static final int teal = 0x7f07008f;
        public static final int thistle = 0x7f070047;
        public static final int tomato = 0x7f070026;
        public static final int transparent = 0x7f07000c;
        public static final int turquoise = 0x7f07007e;
        public static final int violet = 0x7f07003c;
        public static final int wheat = 0x7f070034;
        public static final int white = 0x7f07000d;
        public static final int whitesmoke = 0x7f070032;
        public static final int yellow = 0x7f070010;
    }

    public static final class dimen {
        public static final int default_circle_indicator_radius = 0x7f080002;
        public static final int default_circle_indicator_stroke_width = 0x7f080003;
        public static final int dp5 = 0x7f080000;
        public static final int dp90 = 0x7f080001;
    }

    public static final class drawable {
        public static final int _back = 0x7f020000;
        public static final int _edit = 0x7f020001;
        public static final int _ok = 0x7f020002;
        public static final int bg = 0x7f020055;
        public static final int bg_control = 0x7f020008;
        public static final int bg_control_bar_raw = 0x7f020009;
        public static final int btn_bg = 0x7f020013;
        public static final int btn_bg_n = 0x7f020015;
        public static final int btn_bg_p = 0x7f020016;
        public static final int btn_text = 0x7f020020;
        public static final int circle_progress = 0x7f020022;
        public static final int dialog_menu_bg = 0x7f020025;
        public static final int dialog_menu_line0 = 0x7f020026;
        public static final int dialog_menu_line1 = 0x7f020027;
        public static final int dpad_n = 0x7f020032;
        public static final int dpad_p = 0x7f020033;
        public static final int float_menu = 0x7f020034;
        public static final int float_menu_press = 0x7f020035;
        public static final int folder = 0x7f020036;
        public static final int garbage = 0x7f020037;
        public static final int ic_add = 0x7f02003b;
        public static final int ic_dir = 0x7f020059;
        public static final int ic_file = 0x7f020058;
        public static final int ic_launcher = 0x7f02003c;
        public static final int ic_menu = 0x7f02003d;
        public static final int ic_remove = 0x7f02003e;
        public static final int ind = 0x7f020040;
        public static final int ind_bg = 0x7f020041;
        public static final int line = 0x7f020042;
        public static final int new_folder = 0x7f020049;
        public static final int round_button = 0x7f020053;
        public static final int shadebg = 0x7f020054;
        public static final int wechat = 0x7f020056;
        public static final int splash = 0x7f02005a;
    }

    public static final class id {
        public static final int EmuKeyMap = 0x7f0900b8;
        public static final int account_change_btn = 0x7f090081;
        public static final int bg_loading = 0x7f090082;
        public static final int btn_back = 0x7f090072;
        public static final int btn_cancel = 0x7f090009;
        public static final int btn_comfirm = 0x7f090074;
        public static final int btn_del = 0x7f090078;
        public static final int btn_down = 0x7f090004;
        public static final int btn_home = 0x7f090007;
        public static final int btn_left = 0x7f090002;
        public static final int btn_new = 0x7f090073;
        public static final int btn_next = 0x7f090083;
        public static final int btn_ok = 0x7f090008;
        public static final int btn_out = 0x7f09003b;
        public static final int btn_out_r = 0x7f090043;
        public static final int btn_play = 0x7f090038;
        public static final int btn_rename = 0x7f090079;
        public static final int btn_restart = 0x7f09003d;
        public static final int btn_restart_r = 0x7f090045;
        public static final int btn_right = 0x7f090003;
        public static final int btn_run = 0x7f090035;
        public static final int btn_run_out = 0x7f090040;
        public static final int btn_run_pause = 0x7f090041;
        public static final int btn_save = 0x7f09003c;
        public static final int btn_save_r = 0x7f090044;
        public static final int btn_select = 0x7f090006;
        public static final int btn_softleft = 0x7f090000;
        public static final int btn_softright = 0x7f090001;
        public static final int btn_sure = 0x7f090036;
        public static final int btn_up = 0x7f090005;
        public static final int button1 = 0x7f090052;
        public static final int checkBox1 = 0x7f090050;
        public static final int checkBox2 = 0x7f090051;
        public static final int container_web = 0x7f090094;
        public static final int contener = 0x7f090047;
        public static final int custom_disk = 0x7f09003e;
        public static final int downloading_pro_tv = 0x7f090057;
        public static final int downloading_progress = 0x7f090056;
        public static final int downloading_textview = 0x7f090058;
        public static final int editText1 = 0x7f090046;
        public static final int edit_path = 0x7f09000a;
        public static final int edit_time = 0x7f090048;
        public static final int et_run_times = 0x7f090034;
        public static final int et_script_name = 0x7f09003f;
        public static final int file_explorer = 0x7f0900b5;
        public static final int game_title = 0x7f090097;
        public static final int game_title_img = 0x7f090095;
        public static final int game_title_text = 0x7f090096;
        public static final int ibtn_add = 0x7f09004a;
        public static final int ibtn_remove = 0x7f09007d;
        public static final int imageView = 0x7f090039;
        public static final int imageView1 = 0x7f090055;
        public static final int indicator = 0x7f09008d;
        public static final int left_button = 0x7f090092;
        public static final int linerLayout1 = 0x7f09004d;
        public static final int listView1 = 0x7f09004b;
        public static final int ll_op = 0x7f090077;
        public static final int login_btn = 0x7f09008b;
        public static final int login_cancel_btn = 0x7f090084;
        public static final int login_name_edit = 0x7f090087;
        public static final int login_name_ll = 0x7f090085;
        public static final int login_name_tv = 0x7f090086;
        public static final int login_pwd_edit = 0x7f09008a;
        public static final int login_pwd_ll = 0x7f090088;
        public static final int login_pwd_tv = 0x7f090089;
        public static final int menu_blank_view = 0x7f090059;
        public static final int menu_ll_bottom = 0x7f090063;
        public static final int menu_ll_bottom_line0 = 0x7f090065;
        public static final int menu_ll_bottom_line1 = 0x7f090067;
        public static final int menu_ll_bottom_line2 = 0x7f090069;
        public static final int menu_ll_bottom_tv0 = 0x7f090064;
        public static final int menu_ll_bottom_tv1 = 0x7f090066;
        public static final int menu_ll_bottom_tv2 = 0x7f090068;
        public static final int menu_ll_bottom_tv3 = 0x7f09006a;
        public static final int menu_ll_line = 0x7f090062;
        public static final int menu_ll_top = 0x7f09005a;
        public static final int menu_ll_top_line0 = 0x7f09005c;
        public static final int menu_ll_top_line1 = 0x7f09005e;
        public static final int menu_ll_top_line2 = 0x7f090060;
        public static final int menu_ll_top_tv0 = 0x7f09005b;
        public static final int menu_ll_top_tv1 = 0x7f09005d;
        public static final int menu_ll_top_tv2 = 0x7f09005f;
        public static final int menu_ll_top_tv3 = 0x7f090061;
        public static final int mi_about = 0x7f09000e;
        public static final int mi_close = 0x7f09000f;
        public static final int mi_color = 0x7f090020;
        public static final int mi_create_shortcut = 0x7f090024;
        public static final int mi_entry_mrp = 0x7f0900a1;
        public static final int mi_exit = 0x7f09001d;
        public static final int mi_explorer = 0x7f0900a6;
        public static final int mi_feedback = 0x7f090027;
        public static final int mi_float_view = 0x7f090023;
        public static final int mi_foce_close = 0x7f090010;
        public static final int mi_gift = 0x7f0900a3;
        public static final int mi_help = 0x7f090014;
        public static final int mi_history = 0x7f0900a7;
        public static final int mi_image = 0x7f090021;
        public static final int mi_include_dir = 0x7f090018;
        public static final int mi_key_sprite = 0x7f09002a;
        public static final int mi_keypad_opacity = 0x7f090025;
        public static final int mi_linux = 0x7f090019;
        public static final int mi_login = 0x7f09001e;
        public static final int mi_menu = 0x7f090017;
        public static final int mi_multiopen = 0x7f09001c;
        public static final int mi_pref = 0x7f090011;
        public static final int mi_refresh = 0x7f090013;
        public static final int mi_register_mopo = 0x7f0900a2;
        public static final int mi_remove = 0x7f090012;
        public static final int mi_run_mrp = 0x7f0900a0;
        public static final int mi_scale_mode = 0x7f09001b;
        public static final int mi_scnshot = 0x7f090015;
        public static final int mi_set = 0x7f09001a;
        public static final int mi_set_background = 0x7f09001f;
        public static final int mi_share = 0x7f09009f;
        public static final int mi_shequ = 0x7f090022;
        public static final int mi_show_more = 0x7f09002d;
        public static final int mi_sprite = 0x7f09002c;
        public static final int mi_switch_keypad = 0x7f090026;
        public static final int mi_theme = 0x7f090016;
        public static final int mi_theme_black = 0x7f090028;
        public static final int mi_theme_light = 0x7f090029;
        public static final int mi_tools = 0x7f09002b;
        public static final int mrp_loading_pro_tv = 0x7f09007f;
        public static final int mrp_loading_progress = 0x7f09007e;
        public static final int mrp_loading_textview = 0x7f090080;
        public static final int openlist_cancel_btn = 0x7f09006b;
        public static final int openlist_item_action = 0x7f09007c;
        public static final int openlist_item_name = 0x7f09007a;
        public static final int openlist_item_status = 0x7f09007b;
        public static final int openlistview = 0x7f09006c;
        public static final int p_game_login_btn = 0x7f09009a;
        public static final int p_login_name_edit = 0x7f090098;
        public static final int p_login_pass_edit = 0x7f090099;
        public static final int p_select_file = 0x7f09009e;
        public static final int p_select_img = 0x7f09009c;
        public static final int p_select_list = 0x7f09009b;
        public static final int p_select_name = 0x7f09009d;
        public static final int progress = 0x7f09008e;
        public static final int rb_run_forever = 0x7f090032;
        public static final int rb_run_times = 0x7f090033;
        public static final int rg_run = 0x7f090037;
        public static final int rl_bg = 0x7f09006e;
        public static final int root = 0x7f09004c;
        public static final int script_add_btn = 0x7f09002f;
        public static final int script_cancel_btn = 0x7f09002e;
        public static final int script_list = 0x7f090030;
        public static final int seekBar1 = 0x7f09004e;
        public static final int seekBar2 = 0x7f09004f;
        public static final int seekbar = 0x7f090090;
        public static final int spinner1 = 0x7f090049;
        public static final int splash_mrp = 0x7f0900a8;
        public static final int startup_pager = 0x7f09008c;
        public static final int textView1 = 0x7f090053;
        public static final int textView2 = 0x7f0900a4;
        public static final int textView3 = 0x7f0900a5;
        public static final int tips_cancel_btn = 0x7f09006f;
        public static final int tips_confirm_btn = 0x7f090071;
        public static final int tips_tv = 0x7f090070;
        public static final int title = 0x7f090093;
        public static final int title_layout = 0x7f090091;
        public static final int togBtn = 0x7f090054;
        public static final int tvPath = 0x7f090076;
        public static final int tv_count = 0x7f09000c;
        public static final int tv_cur_path = 0x7f090075;
        public static final int tv_info = 0x7f09000d;
        public static final int tv_left = 0x7f0900b6;
        public static final int tv_prompt = 0x7f09006d;
        public static final int tv_prompt_info = 0x7f090042;
        public static final int tv_right = 0x7f0900b7;
        public static final int tv_script_info = 0x7f090031;
        public static final int tv_show_time = 0x7f09003a;
        public static final int tv_title = 0x7f09000b;
        public static final int value = 0x7f09008f;
    }

    public static final class integer {
        public static final int default_circle_indicator_orientation = 0x7f0d0000;
    }

    public static final class layout {
        public static final int main_load = 0x7f030001;

        private layout() {
        }
    }

    public static final class string {
        public static final int sdcard_permission_confirmation = 0x7f0a0008;
        public static final int sdcard_permission_not_granted = 0x7f0a0000;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0007;
        public static final int AppTheme = 0x7f0b0009;
        public static final int EmuTheme = 0x7f0b0008;
        public static final int TransparentTheme = 0x7f0b000a;
        public static final int emu_theme_black = 0x7f0b0002;
        public static final int emu_theme_black_notitle = 0x7f0b0003;
        public static final int emu_theme_light = 0x7f0b0000;
        public static final int emu_theme_light_notitle = 0x7f0b0001;
        public static final int emu_theme_nodisplay = 0x7f0b0004;
        public static final int emu_theme_preference = 0x7f0b0006;
        public static final int emu_theme_wallpaper_notitle = 0x7f0b0005;
    }

    public static final class xml {
        public static final int preferences_new = 0x7f050000;
    }
}
