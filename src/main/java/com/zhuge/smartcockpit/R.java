package com.zhuge.smartcockpit;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int voice_icon = 0x7f010000;

        private drawable() {
        }
    }
}
