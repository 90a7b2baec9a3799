package com.meldenor.stream.core.chat;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_kick_badge_bot = 2131099678;
        public static int ic_kick_badge_broadcaster = 2131099679;
        public static int ic_kick_badge_founder = 2131099680;
        public static int ic_kick_badge_moderator = 2131099681;
        public static int ic_kick_badge_og = 2131099682;
        public static int ic_kick_badge_sidekick = 2131099683;
        public static int ic_kick_badge_sub_gifter = 2131099684;
        public static int ic_kick_badge_subscriber = 2131099685;
        public static int ic_kick_badge_verified = 2131099686;
        public static int ic_kick_badge_vip = 2131099687;

        private drawable() {
        }
    }

}
