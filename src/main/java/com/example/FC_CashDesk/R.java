package com.example.FC_CashDesk;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int grey_200 = 2131034207;
        public static int grey_500 = 2131034208;
        public static int ic_launcher_background = 2131034211;
        public static int key_text_color = 2131034212;
        public static int main_bg = 2131034645;
        public static int purple_200 = 2131034875;
        public static int purple_500 = 2131034876;
        public static int purple_700 = 2131034877;
        public static int teal_200 = 2131034890;
        public static int teal_700 = 2131034891;
        public static int white = 2131034894;

        private color() {}
    }

    public static final class drawable {
        public static int advert = 2131165304;
        public static int card = 2131165315;
        public static int device_error = 2131165321;
        public static int edit_text_border = 2131165322;
        public static int edit_text_border1 = 2131165323;
        public static int fc_card_error = 2131165324;
        public static int fc_check_card = 2131165325;
        public static int fc_logo = 2131165326;
        public static int fc_logo_small = 2131165327;
        public static int flag_bg = 2131165328;
        public static int flag_en = 2131165329;
        public static int ic_close_24dp = 2131165333;
        public static int ic_info_24dp = 2131165334;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_refresh_24dp = 2131165345;
        public static int loading = 2131165347;
        public static int mypos_logo = 2131165406;
        public static int mypos_logo_small = 2131165407;
        public static int nopos_logo_small = 2131165409;
        public static int padlock = 2131165422;
        public static int paid = 2131165423;
        public static int qr_icon = 2131165424;
        public static int status1_text_border = 2131165425;
        public static int status_text_border = 2131165426;

        private drawable() {}
    }

    public static final class font {
        public static int comfortaa = 2131230720;
        public static int fc_texts = 2131230721;
        public static int numpad = 2131230722;

        private font() {}
    }

    public static final class id {
        public static int Advert_main = 2131296257;
        public static int Advert_main_img = 2131296258;
        public static int Amount_row = 2131296259;
        public static int FC_Start_logo = 2131296263;
        public static int FestCard_logo = 2131296265;
        public static int GetUser = 2131296266;
        public static int LinkStatus = 2131296267;
        public static int LinkUser = 2131296268;
        public static int NumPad = 2131296271;
        public static int Nums_rows = 2131296272;
        public static int PASS_layout = 2131296273;
        public static int PIN_layout = 2131296274;
        public static int QR_icon = 2131296275;
        public static int WorkingMode = 2131296283;
        public static int barcode_scanner = 2131296359;
        public static int btnAdd = 2131296371;
        public static int btnDecimal = 2131296372;
        public static int btnDel = 2131296373;
        public static int btnDivide = 2131296374;
        public static int btnEight = 2131296375;
        public static int btnEquals = 2131296376;
        public static int btnFive = 2131296377;
        public static int btnFour = 2131296378;
        public static int btnMenu = 2131296379;
        public static int btnMultiply = 2131296380;
        public static int btnNewSale = 2131296381;
        public static int btnNine = 2131296382;
        public static int btnOne = 2131296383;
        public static int btnPOS = 2131296384;
        public static int btnPayment = 2131296385;
        public static int btnSeven = 2131296386;
        public static int btnSix = 2131296387;
        public static int btnSubtract = 2131296388;
        public static int btnThree = 2131296389;
        public static int btnTwo = 2131296390;
        public static int btnWithdraw = 2131296391;
        public static int btnZero = 2131296392;
        public static int close_button = 2131296414;
        public static int close_button1 = 2131296415;
        public static int displayEditText = 2131296454;
        public static int displayMessage = 2131296455;
        public static int displayStatusIcon = 2131296456;
        public static int displayStatusText = 2131296457;
        public static int divider = 2131296458;
        public static int iconStatus = 2131296517;
        public static int icon_lang_bg = 2131296519;
        public static int icon_lang_en = 2131296520;
        public static int infoMessage = 2131296529;
        public static int lang = 2131296537;
        public static int otp_view = 2131296643;
        public static int otp_view_link = 2131296644;
        public static int otp_view_pin = 2131296645;
        public static int pin_sign = 2131296661;
        public static int pin_sign1 = 2131296662;
        public static int pin_text = 2131296663;
        public static int pin_text1 = 2131296664;
        public static int row1 = 2131296681;
        public static int row2 = 2131296682;
        public static int row3 = 2131296683;
        public static int row4 = 2131296684;
        public static int row5 = 2131296685;
        public static int row6 = 2131296686;
        public static int row7 = 2131296687;
        public static int row8 = 2131296688;
        public static int startScreen = 2131296742;
        public static int termStatus = 2131296766;
        public static int unlink_button = 2131296802;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int num_pad_layout = 2131492966;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class raw {
        public static int apache_selfsigned = 2131755008;

        private raw() {}
    }

    public static final class string {
        public static int alert_NFC = 2131820571;
        public static int alert_no = 2131820572;
        public static int alert_unlink = 2131820573;
        public static int alert_unlink_msg = 2131820574;
        public static int alert_withdraw = 2131820575;
        public static int alert_withdraw_msg = 2131820576;
        public static int alert_yes = 2131820577;
        public static int app_name = 2131820579;
        public static int btn_POS = 2131820588;
        public static int btn_done = 2131820589;
        public static int btn_topup = 2131820590;
        public static int btn_withdraw = 2131820591;
        public static int company_name = 2131820596;
        public static int header_name = 2131820603;
        public static int info_message = 2131820606;
        public static int link_message = 2131820617;
        public static int link_msg1 = 2131820618;
        public static int msg_Balance = 2131820657;
        public static int msg_Balance2 = 2131820658;
        public static int msg_FC_NA = 2131820659;
        public static int msg_Tdis = 2131820660;
        public static int msg_amount = 2131820661;
        public static int msg_amountEx = 2131820662;
        public static int msg_app_name = 2131820663;
        public static int msg_card_err = 2131820664;
        public static int msg_card_not_acc = 2131820665;
        public static int msg_card_p_err = 2131820666;
        public static int msg_check_card = 2131820667;
        public static int msg_comm_err = 2131820668;
        public static int msg_err1 = 2131820669;
        public static int msg_err10 = 2131820670;
        public static int msg_err11 = 2131820671;
        public static int msg_err2 = 2131820672;
        public static int msg_err3 = 2131820673;
        public static int msg_err4 = 2131820674;
        public static int msg_err5 = 2131820675;
        public static int msg_err6 = 2131820676;
        public static int msg_err7 = 2131820677;
        public static int msg_err8 = 2131820678;
        public static int msg_err9 = 2131820679;
        public static int msg_errQR = 2131820680;
        public static int msg_newBalance = 2131820681;
        public static int msg_payFC = 2131820682;
        public static int msg_procc_err = 2131820683;
        public static int msg_waitingFC = 2131820684;
        public static int no_bank_pos = 2131820747;
        public static int numpad_clear = 2131820748;
        public static int numpad_del = 2131820749;
        public static int numpad_newsale = 2131820750;
        public static int numpad_show_menu = 2131820751;
        public static int numpad_show_numpad = 2131820752;
        public static int pin_correctK = 2131820758;
        public static int pin_correctP = 2131820759;
        public static int pin_enterK = 2131820760;
        public static int pin_enterP = 2131820761;
        public static int pin_incK_msg1 = 2131820762;
        public static int pin_incK_msg2 = 2131820763;
        public static int pin_incP_msg1 = 2131820764;
        public static int pin_incP_msg2 = 2131820765;
        public static int pin_text = 2131820766;
        public static int pos_payment_err = 2131820767;
        public static int pos_payment_ok = 2131820768;
        public static int pos_status = 2131820769;
        public static int pos_trans_cnl = 2131820770;
        public static int pos_trans_result = 2131820771;
        public static int status_disabled = 2131820779;
        public static int status_enabled = 2131820780;
        public static int status_info = 2131820781;
        public static int status_name = 2131820782;
        public static int status_net = 2131820783;
        public static int status_no_err = 2131820784;
        public static int status_restart = 2131820785;
        public static int status_sys_info = 2131820786;
        public static int sysinfo_month = 2131820787;
        public static int sysinfo_monthA = 2131820788;
        public static int sysinfo_today = 2131820789;
        public static int sysinfo_todayA = 2131820790;

        private string() {}
    }

    public static final class style {
        public static int Theme_NumPad = 2131886707;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {}
    }
}
