package com.dalrerio.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon = 2131099648;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131558400;
        private xml() {}
    }
}
