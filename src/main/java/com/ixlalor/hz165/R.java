package com.ixlalor.hz165;

/** Resource ID constants used by the app. */
public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 0x7F010000;
        public static int ic_launcher_foreground = 0x7F010001;
        public static int ic_tile_165 = 0x7F010002;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7F020000;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7F030000;
        public static int tile_label = 0x7F030001;
    }
}
