package mirolor.hitwicket.strategy;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int unity_static_splash = 2131165579;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131623936;
        public static int app_icon_round = 2131623937;
        public static int ic_launcher_background = 2131623938;
        public static int ic_launcher_foreground = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755044;

        private string() {
        }
    }
}
