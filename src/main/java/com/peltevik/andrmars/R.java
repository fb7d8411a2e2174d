package com.peltevik.andrmars;

public final class R {
    private R() {}

    public static final class array {
        public static final int dialog_muestrasmacros = 2130771968;
        public static final int dialog_mymenu = 2130771969;

        private array() {}
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;

        private drawable() {}
    }
    public static final class id {
        public static final int editTextmacros = 2130903040;

        private id() {}
    }
    public static final class layout {
        public static final int dialogmacros = 2130968576;

        private layout() {}
    }
    public static final class raw {
        public static final int barr4 = 2131034112;
        public static final int colli1 = 2131034113;
        public static final int curius1 = 2131034114;
        public static final int rock = 2131034115;

        private raw() {}
    }
    public static final class string {
        public static final int app_name = 2131099648;
        public static final int bienhecho = 2131099649;
        public static final int colis = 2131099650;
        public static final int maccomen = 2131099651;
        public static final int malo01 = 2131099652;
        public static final int msayuda = 2131099653;
        public static final int nombrefich = 2131099654;
        public static final int numrocas = 2131099655;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;

        private style() {}
    }
}
