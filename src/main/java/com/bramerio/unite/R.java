package com.bramerio.unite;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int s_apt_0 = 0x7f040021, s_apt_0_isik = 0x7f040022;
        public static int s_apt_1 = 0x7f040023, s_apt_1_isik = 0x7f040026;
        public static int s_apt_2 = 0x7f040027, s_apt_2_isik = 0x7f040028;
        public static int s_apt_3 = 0x7f040029, s_apt_3_isik = 0x7f04002a;
        public static int s_apt_4 = 0x7f04002b, s_apt_4_isik = 0x7f04002c;
        public static int s_apt_5 = 0x7f04002d, s_apt_5_isik = 0x7f04002e;
        public static int s_apt_6 = 0x7f04002f, s_apt_6_isik = 0x7f040030;
        public static int s_apt_7 = 0x7f040031, s_apt_7_isik = 0x7f040032;
        public static int s_apt_8 = 0x7f040033, s_apt_8_isik = 0x7f040034;
        public static int s_apt_9 = 0x7f040035, s_apt_9_isik = 0x7f040036;
        public static int s_apt_10 = 0x7f040024, s_apt_10_isik = 0x7f040025;

        public static int s_ars_0 = 0x7f04004a;
        public static int s_ars_1 = 0x7f04004b;
        public static int s_ars_2 = 0x7f04004d;
        public static int s_ars_3 = 0x7f04004e;
        public static int s_ars_4 = 0x7f04004f;
        public static int s_ars_5 = 0x7f040050;
        public static int s_ars_6 = 0x7f040051;
        public static int s_ars_7 = 0x7f040052;
        public static int s_ars_8 = 0x7f040053;
        public static int s_ars_9 = 0x7f040054;
        public static int s_ars_10 = 0x7f04004c;

        public static int s_art_0 = 0x7f040055;
        public static int s_art_1 = 0x7f040056;
        public static int s_art_2 = 0x7f040057;
        public static int s_art_3 = 0x7f040058;
        public static int s_art_4 = 0x7f040059;
        public static int s_arb_0 = 0x7f040041;
        public static int s_arb_1 = 0x7f040042;

        public static int s_ev_0 = 0x7f04005c, s_ev_0_isik = 0x7f04005d;
        public static int s_ev_1 = 0x7f04005e, s_ev_1_isik = 0x7f040061;
        public static int s_ev_2 = 0x7f040062, s_ev_2_isik = 0x7f040063;
        public static int s_ev_3 = 0x7f040064, s_ev_3_isik = 0x7f040065;
        public static int s_ev_4 = 0x7f040066, s_ev_4_isik = 0x7f040067;
        public static int s_ev_5 = 0x7f040068, s_ev_5_isik = 0x7f040069;
        public static int s_ev_6 = 0x7f04006a, s_ev_6_isik = 0x7f04006b;
        public static int s_ev_7 = 0x7f04006c, s_ev_7_isik = 0x7f04006d;
        public static int s_ev_8 = 0x7f04006e, s_ev_8_isik = 0x7f04006f;
        public static int s_ev_9 = 0x7f040070, s_ev_9_isik = 0x7f040071;
        public static int s_ev_10 = 0x7f04005f, s_ev_10_isik = 0x7f040060;

        public static int s_agac_0 = 0x7f04001b;
        public static int s_agac_1 = 0x7f04001c;
        public static int s_agac_2 = 0x7f04001d;
        public static int s_agac_3 = 0x7f04001e;
        public static int s_agac_4 = 0x7f04001f;
        public static int s_agac_5 = 0x7f040020;

        public static int s_uzak_sehir = 0x7f040096;
        public static int s_uzak_sahil = 0x7f040095;
        public static int s_uzak_kir   = 0x7f040094;
        public static int s_ok_0  = 0x7f040076;
        public static int s_ok_1  = 0x7f040077;
        public static int s_ok_2  = 0x7f040079;
        public static int s_ok_3  = 0x7f04007a;
        public static int s_ok_4  = 0x7f04007b;
        public static int s_ok_5  = 0x7f04007c;
        public static int s_ok_6  = 0x7f04007d;
        public static int s_ok_7  = 0x7f04007e;
        public static int s_ok_8  = 0x7f04007f;
        public static int s_ok_9  = 0x7f040080;
        public static int s_ok_10 = 0x7f040078;
        public static int s_okb_0 = 0x7f040081;
        public static int s_okb_1 = 0x7f040082;
        public static int s_okb_2 = 0x7f040083;
        public static int s_okb_3 = 0x7f040084;
        public static int s_okb_4 = 0x7f040085;
        public static int s_okb_5 = 0x7f040086;
        public static int s_oks_0 = 0x7f040087;
        public static int s_oks_1 = 0x7f040088;
        public static int s_oks_2 = 0x7f040089;
        public static int s_on_0  = 0x7f04008a;
        public static int s_on_1  = 0x7f04008b;
        public static int s_on_2  = 0x7f04008c;
        public static int s_on_3  = 0x7f04008d;
        public static int s_on_4  = 0x7f04008e;
        public static int s_on_5  = 0x7f04008f;
        public static int s_on_6  = 0x7f040090;
        public static int s_cali  = 0x7f04005a;
        public static int s_selvi = 0x7f040093;
        public static int s_palmiye = 0x7f040092;
        public static int s_lamba = 0x7f040075;
        public static int s_cam = 0x7f04005b;
        public static int s_yan_0 = 0x7f040097;
        public static int s_yan_1 = 0x7f040098;
        public static int s_yan_2 = 0x7f040099;
        public static int s_yan_3 = 0x7f04009a;
        public static int s_yan_4 = 0x7f04009b;
        public static int s_yan_5 = 0x7f04009c;
        public static int s_on_7 = 0x7f040091;
        public static int s_gok_aksam = 0x7f040072;
        public static int s_gok_gece = 0x7f040073;
        public static int s_gok_gunduz = 0x7f040074;

        public static int s_ark_0 = 0x7f040043;
        public static int s_ark_1 = 0x7f040044;
        public static int s_ark_2 = 0x7f040045;
        public static int s_ark_3 = 0x7f040046;
        public static int s_ark_4 = 0x7f040047;
        public static int s_ark_5 = 0x7f040048;
        public static int s_ark_6 = 0x7f040049;

        public static int s_ar_0 = 0x7f040037, s_ar_1 = 0x7f040038, s_ar_2 = 0x7f040039, s_ar_3 = 0x7f04003a;
        public static int s_ar_4 = 0x7f04003b, s_ar_5 = 0x7f04003c, s_ar_6 = 0x7f04003d, s_ar_7 = 0x7f04003e;
        public static int s_ar_8 = 0x7f04003f, s_ar_9 = 0x7f040040;

        public static int ikon = 0x7f04000d;

        public static int bildirim = 0x7f040003;

        public static int arac_00 = 0x7f040000;
        public static int arac_01 = 0x7f040001;
        public static int arac_02 = 0x7f040002;

        public static int mg4_ust    = 0x7f04000e;
        public static int fren_00    = 0x7f040006;

        public static int evb_logo = 0x7f040005;
        public static int evb_karekod = 0x7f040004;
        public static int fren_01    = 0x7f040007;
        public static int fren_02    = 0x7f040008;

        public static int govde_00   = 0x7f040009;
        public static int govde_01   = 0x7f04000a;
        public static int govde_02   = 0x7f04000b;
        public static int govde_ust  = 0x7f04000c;
    }
}
