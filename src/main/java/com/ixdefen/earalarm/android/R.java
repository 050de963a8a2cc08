package com.ixdefen.earalarm.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_earalarm_launcher = 2130968582;
    }
}
