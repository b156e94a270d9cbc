package mirolor.hitwicket.strategy.launchtheme;

public final class R {

    private R() {
    }

    public static final class color {
        public static int hw_launch_background = 0x7f050072;

        private color() {
        }
    }

    public static final class dimen {
        public static int hw_launch_logo_height = 0x7f060082;
        public static int hw_launch_logo_width = 0x7f060083;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int hw_launch_background = 0x7f0700c6;
        public static int hw_launch_logo = 0x7f0700c7;

        private drawable() {
        }
    }

    public static final class style {
        public static int HitwicketLaunchTheme = 0x7f1100a8;

        private style() {
        }
    }
}
