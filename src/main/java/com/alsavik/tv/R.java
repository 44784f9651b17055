package com.alsavik.tv;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082689;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int browse_title = 2131820581;
        public static int buy_1 = 2131820582;
        public static int buy_2 = 2131820583;
        public static int dismiss_error = 2131820596;
        public static int error_fragment = 2131820598;
        public static int error_fragment_message = 2131820599;
        public static int grid_view = 2131820604;
        public static int movie = 2131820693;
        public static int personal_settings = 2131820762;
        public static int related_movies = 2131820763;
        public static int rent_1 = 2131820764;
        public static int rent_2 = 2131820765;
        public static int watch_trailer_1 = 2131820773;
        public static int watch_trailer_2 = 2131820774;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplicationTV = 2131886748;

        private style() {
        }
    }

    public static final class raw {
        public static int news = 2131755012;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131623936;
        public static int ic_banner_foreground = 2131623937;
        public static int ic_channel = 2131623938;
        public static int ic_channel_foreground = 2131623939;
        public static int ic_launcher = 2131623940;
        public static int ic_launcher_foreground = 2131623941;
        public static int ic_launcher_round = 2131623942;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_main_old = 2131492893;
        public static int item_message = 2131492912;
        public static int overlay_message = 2131493038;
        public static int overlay_service_active = 2131493039;
        public static int overlay_update = 2131493040;
        public static int screen_maintenance = 2131493041;

        private layout() {
        }
    }

    public static final class id {
        public static int avatarImage = 2131296348;
        public static int breakingTitle = 2131296364;
        public static int maintenanceIcon = 2131296606;
        public static int maintenanceSubtitle = 2131296607;
        public static int maintenanceTitle = 2131296608;
        public static int overlayContainer = 2131296713;
        public static int overlayContent = 2131296714;
        public static int overlayDate = 2131296715;
        public static int overlayIcon = 2131296716;
        public static int overlayImage = 2131296717;
        public static int overlayName = 2131296718;
        public static int overlayStatus = 2131296719;
        public static int textContent = 2131296837;
        public static int textDate = 2131296838;
        public static int textName = 2131296840;
        public static int updateText = 2131296884;

        private id() {
        }
    }

    public static final class drawable {
        public static int bg_image_tv = 2131165305;
        public static int bg_overlay_tv = 2131165306;
        public static int bg_status_red = 2131165307;
        public static int breaking = 2131165308;
        public static int default_background = 2131165317;
        public static int ic_channel_background = 2131165330;
        public static int ic_launcher_background = 2131165334;
        public static int icon = 2131165343;
        public static int movie = 2131165416;
        public static int overlay_background = 2131165468;
        public static int overlay_bg = 2131165469;
        public static int overlay_red = 2131165470;
        public static int rounded_mask = 2131165471;

        private drawable() {
        }
    }

    public static final class color {
        public static int background_gradient_end = 2131034143;
        public static int background_gradient_start = 2131034144;
        public static int default_background = 2131034161;
        public static int fastlane_background = 2131034206;
        public static int ic_banner_background = 2131034211;
        public static int purple_500 = 2131034930;
        public static int purple_700 = 2131034931;
        public static int search_opaque = 2131034934;
        public static int selected_background = 2131034939;
        public static int teal_200 = 2131034946;

        private color() {
        }
    }

    public static final class anim {
        public static int slide_down = 2130772014;
        public static int slide_fade_in = 2130772015;
        public static int slide_fade_out = 2130772016;
        public static int slide_up = 2130772017;

        private anim() {
        }
    }
}
