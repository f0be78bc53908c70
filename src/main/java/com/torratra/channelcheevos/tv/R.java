package com.torratra.channelcheevos.tv;

public final class R {

    private R() {
        // Non-instantiable.
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001e;
        public static int app_tagline = 0x7f0f001f;
        public static int login = 0x7f0f0066;
        public static int refresh = 0x7f0f00a5;
        public static int sign_out = 0x7f0f00a8;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DreadTV = 0x7f100134;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f120001;
    }
}
