package mirolor.hitwicket.strategy.resources;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int push_notification_icon_color = 2130968686;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int app_icon = 2131099733;
        public static final int ftue_stadium_unlock = 2131099777;
        public static final int push_notification_icon = 2131099795;
    }

    public static final class string {

        private string() {
        }

        public static final int default_notification_channel_id = 2131427411;
    }
}
