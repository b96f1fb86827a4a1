package com.garlarex.widget;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837778;
        public static final int progress_hud_bg = 2130837855;
    }

    public static final class id {
        public static final int hud_loading_progress = 2131558665;
        public static final int message = 2131558664;
    }

    public static final class layout {
        public static final int progress_hud_lib = 2130903113;
    }

    public static final class string {
        public static final int app_name = 2131165215;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230761;
        public static final int AppTheme = 2131230762;
        public static final int ProgressHUD = 2131230763;
    }
}
