package top.telsalia.pocketiddemo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_page = 2131034146;

        public static int bg_card = 2131034145;

        public static int text_primary = 2131034900;

        public static int text_secondary = 2131034901;

        public static int brand_primary = 2131034148;

        public static int brand_on_primary = 2131034147;

        public static int brand_secondary_bg = 2131034149;

        public static int brand_secondary_fg = 2131034150;

        public static int status_ok_fg = 2131034892;

        public static int status_ok_bg = 2131034891;

        public static int status_err_fg = 2131034890;

        public static int status_err_bg = 2131034889;

        public static int stroke_card = 2131034893;

        public static int code_bg = 2131034169;

        public static int code_fg = 2131034170;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card_surface = 2131165305;

        public static int ic_launcher_background = 2131165329;

        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnSignIn = 2131230817;

        public static int btnLogoutLocal = 2131230814;

        public static int btnLogoutGlobal = 2131230813;

        public static int btnOpenPortal = 2131230815;

        public static int btnRefresh = 2131230816;

        public static int progressBar = 2131231051;

        public static int cardAuthenticated = 2131230820;

        public static int cardUnauthenticated = 2131230821;

        public static int tvServerBadge = 2131231174;

        public static int tvStatusBanner = 2131231175;

        public static int tvErrorBanner = 2131231173;

        public static int tvUserName = 2131231177;

        public static int tvUserMeta = 2131231176;

        public static int tvClaimsJson = 2131231171;

        public static int tvConfigInfo = 2131231172;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        public static int hero_subtitle = 2131689533;

        public static int btn_sign_in = 2131689512;

        public static int btn_logout_local = 2131689509;

        public static int btn_logout_global = 2131689508;

        public static int btn_open_portal = 2131689510;

        public static int btn_refresh = 2131689511;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PocketIDDemo = 2131755636;

        private style() {
        }
    }
}
