package com.garsavan;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int profile_picture___logo = 2131165574;

        private drawable() {
        }
    }
}
