package com.quatator.yssdk;

public final class R {
    private R() { }

    public static final class integer {
        private integer() { }
        public static final int com_vk_sdk_AppId = 2131427331;
    }

    public static final class string {
        private string() { }
        public static final int facebook_app_id = 2131820686;
        public static final int facebook_client_token = 2131820687;
        public static final int fb_login_protocol_scheme = 2131820691;
        public static final int gms_ads_appid = 2131820696;
        public static final int leidian_appid = 2131820703;
        public static final int leidian_appkey = 2131820704;
        public static final int leidian_channel_id = 2131820705;
        public static final int leidian_sun_channel_id = 2131820706;
        public static final int nowgg_sdk_client_id = 2131820751;
        public static final int nowgg_sdk_paymentId = 2131820752;
        public static final int onestore_license_key = 2131820761;
        public static final int qooapp_appid = 2131820763;
        public static final int qooapp_public_key = 2131820764;
        public static final int rustore_pay_console_appid = 2131820767;
        public static final int rustore_scheme_value = 2131820768;
        public static final int the_appid = 2131820782;
        public static final int the_cpid = 2131820783;
        public static final int xsolla_login_project_id = 2131820944;
        public static final int xsolla_project_id = 2131820945;

        public static final int adjust_token;

        public static final int appsflyer_key;

        public static final int gameanalytics_gamekey;

        public static final int gameanalytics_secretkey;

        public static final int is_ad_unit_id;

        public static final int is_app_key;

        public static final int sdk_clientId;

        public static final int sdk_error_report_url;

        public static final int server_client_id;

        static {
            adjust_token = 2131820589;
            appsflyer_key = 2131820592;
            gameanalytics_gamekey = 2131820693;
            gameanalytics_secretkey = 2131820694;
            is_ad_unit_id = 2131820701;
            is_app_key = 2131820702;
            sdk_clientId = 2131820776;
            sdk_error_report_url = 2131820777;
            server_client_id = 2131820779;
        }
    }
}
