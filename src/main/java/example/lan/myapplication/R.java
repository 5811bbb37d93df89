package example.lan.myapplication;

public final class R {
    public static final class style {
        public static final int AppTheme = 2131165184;
    }
    public static final class string {
        public static final int action_importtxt = 2131099648;
        public static final int action_quitcurrentqq = 2131099649;
        public static final int action_settings = 2131099650;
        public static final int action_sign_in = 2131099651;
        public static final int action_sign_in_short = 2131099652;
        public static final int app_name = 2131099653;
        public static final int error_field_required = 2131099654;
        public static final int error_incorrect_password = 2131099655;
        public static final int error_invalid_email = 2131099656;
        public static final int error_invalid_password = 2131099657;
        public static final int hello_blank_fragment = 2131099658;
        public static final int hello_world = 2131099659;
        public static final int prompt_email = 2131099660;
        public static final int prompt_password = 2131099661;
        public static final int prompt_vccode = 2131099662;
        public static final int title_activity_CheckListView = 2131099663;
        public static final int title_activity_manual_send_msg = 2131099664;
        public static final int title_activity_my_tab_list = 2131099665;
    }
    public static final class raw {
        public static final int autoreply = 2130968576;
    }
    public static final class menu {
        public static final int my_tab_list = 2131230720;
    }
    public static final class layout {
        public static final int activity_login = 2130903040;
        public static final int activity_manual_send_msg = 2130903041;
        public static final int checkbox_item = 2130903042;
        public static final int checklistview_main = 2130903043;
        public static final int filedialogitem = 2130903044;
        public static final int fragment_captcha_show = 2130903045;
        public static final int fragment_item_list = 2130903046;
        public static final int fragment_login2 = 2130903047;
        public static final int fragment_setting = 2130903048;
        public static final int fragment_title = 2130903049;
        public static final int recmsg_item = 2130903050;
    }
    public static final class id {
        public static final int account = 2131296285;
        public static final int account_input = 2131296286;
        public static final int action_importtxt = 2131296322;
        public static final int action_quitqq = 2131296321;
        public static final int action_settings = 2131296320;
        public static final int addtodatacheckBox = 2131296264;
        public static final int asktextView = 2131296259;
        public static final int autologin = 2131296297;
        public static final int autorun = 2131296301;
        public static final int badwordText = 2131296304;
        public static final int buttongroup = 2131296317;
        public static final int buttonoption = 2131296318;
        public static final int cbCheck = 2131296265;
        public static final int editText1 = 2131296277;
        public static final int editText2 = 2131296281;
        public static final int filedialogitem_img = 2131296272;
        public static final int filedialogitem_name = 2131296273;
        public static final int filedialogitem_path = 2131296274;
        public static final int fragment_captcha = 2131296275;
        public static final int fragmentlogin = 2131296256;
        public static final int hidelogin = 2131296299;
        public static final int id_fragment_title = 2131296257;
        public static final int imageView = 2131296276;
        public static final int ivPhoto = 2131296266;
        public static final int lebelauto = 2131296296;
        public static final int lebelautorun = 2131296300;
        public static final int login = 2131296290;
        public static final int loginhead1 = 2131296283;
        public static final int loginhead2 = 2131296284;
        public static final int lv = 2131296270;
        public static final int mainbutton = 2131296291;
        public static final int maneditText = 2131296261;
        public static final int manrtmsg = 2131296262;
        public static final int mansendbutton = 2131296263;
        public static final int mylistitems = 2131296280;
        public static final int mywebView = 2131296302;
        public static final int onlyifpassText = 2131296313;
        public static final int option = 2131296294;
        public static final int option2 = 2131296298;
        public static final int ownerText = 2131296303;
        public static final int password = 2131296289;
        public static final int qq_sign_in_button = 2131296292;
        public static final int radionoaction = 2131296311;
        public static final int radiopass = 2131296312;
        public static final int radiopassGroup = 2131296310;
        public static final int radioreject = 2131296314;
        public static final int re_head = 2131296282;
        public static final int re_password = 2131296288;
        public static final int receivelistview = 2131296319;
        public static final int rejectText = 2131296315;
        public static final int remember = 2131296295;
        public static final int select = 2131296269;
        public static final int setting = 2131296293;
        public static final int setting_checkbox1 = 2131296305;
        public static final int setting_checkbox2 = 2131296306;
        public static final int setting_checkbox3 = 2131296307;
        public static final int setting_checkbox4 = 2131296308;
        public static final int setting_checkbox5 = 2131296309;
        public static final int textView2 = 2131296258;
        public static final int textView3 = 2131296260;
        public static final int titlesetting = 2131296316;
        public static final int tvAddress = 2131296268;
        public static final int tvName = 2131296267;
        public static final int vccode = 2131296278;
        public static final int vcodebutton = 2131296279;
        public static final int vw1 = 2131296271;
        public static final int xiala = 2131296287;
    }
    public static final class drawable {
        public static final int btn_check_off = 2130837504;
        public static final int btn_check_on = 2130837505;
        public static final int button = 2130837506;
        public static final int checkbox = 2130837507;
        public static final int expand = 2130837508;
        public static final int faceback = 2130837509;
        public static final int faceback_head = 2130837510;
        public static final int faceback_manager = 2130837511;
        public static final int filedialog_file = 2130837512;
        public static final int filedialog_folder = 2130837513;
        public static final int filedialog_folder_up = 2130837514;
        public static final int filedialog_root = 2130837515;
        public static final int filedialog_txtfile = 2130837516;
        public static final int ic_group = 2130837517;
        public static final int ic_launcher = 2130837518;
        public static final int mainbodytop = 2130837519;
        public static final int qq_btn_normal = 2130837520;
        public static final int qq_btn_pressed = 2130837521;
        public static final int shurukuang = 2130837522;
        public static final int topface_back = 2130837523;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }
    public static final class attr {
    }
}
