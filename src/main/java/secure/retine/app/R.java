package secure.retine.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034843;
        public static int purple_500 = 2131034844;
        public static int purple_700 = 2131034845;
        public static int teal_200 = 2131034858;
        public static int teal_700 = 2131034859;
        public static int white = 2131034862;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int nav_header_height = 2131100404;
        public static int nav_header_vertical_spacing = 2131100405;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int circle_button_bg = 2131165314;
        public static int hdicon = 2131165320;
        public static int ic_launcher_background = 2131165326;
        public static int ic_launcher_foreground = 2131165327;
        public static int ic_menu_camera = 2131165331;
        public static int ic_menu_gallery = 2131165332;
        public static int ic_menu_slideshow = 2131165333;
        public static int ic_menu_white = 2131165334;
        public static int side_nav_bar = 2131165411;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131230787;
        public static int app_bar_main = 2131230802;
        public static int appbar = 2131230803;
        public static int btnDownload = 2131230827;
        public static int btnPlayPause = 2131230828;
        public static int btnSetAlarm = 2131230829;
        public static int btnSetNotification = 2131230830;
        public static int btnSetRingtone = 2131230831;
        public static int btnShareWhatsapp = 2131230832;
        public static int drawer_layout = 2131230900;
        public static int fab = 2131230917;
        public static int frameTop = 2131230933;
        public static int imageView = 2131230956;
        public static int imageViewAudio = 2131230957;
        public static int mobile_navigation = 2131231009;
        public static int nav_gallery = 2131231042;
        public static int nav_home = 2131231043;
        public static int nav_host_fragment_content_main = 2131231045;
        public static int nav_slideshow = 2131231046;
        public static int nav_view = 2131231047;
        public static int progressBar = 2131231087;
        public static int textView = 2131231199;
        public static int text_slideshow = 2131231203;
        public static int toolbar = 2131231215;
        public static int tvSetAs = 2131231227;
        public static int videoView = 2131231234;
        public static int webView = 2131231243;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_save = 2131427357;
        public static int app_bar_main = 2131427358;
        public static int content_main = 2131427361;
        public static int fragment_gallery = 2131427378;
        public static int fragment_home = 2131427379;
        public static int fragment_slideshow = 2131427380;
        public static int nav_header_main = 2131427432;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main_drawer = 2131558400;
        public static int main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_settings = 2131886107;
        public static int app_name = 2131886109;
        public static int menu_gallery = 2131886170;
        public static int menu_home = 2131886171;
        public static int menu_slideshow = 2131886172;
        public static int nav_header_desc = 2131886238;
        public static int nav_header_subtitle = 2131886239;
        public static int nav_header_title = 2131886240;
        public static int navigation_drawer_close = 2131886241;
        public static int navigation_drawer_open = 2131886242;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951625;
        public static int Base_AppTheme = 2131951631;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
