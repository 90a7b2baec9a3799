package com.meldenor.stream.core.platformlogos;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_platform_kick = 2131099699;
        public static int ic_platform_rumble = 2131099700;
        public static int ic_platform_twitch = 2131099701;
        public static int ic_platform_youtube = 2131099702;

        private drawable() {
        }
    }

}
