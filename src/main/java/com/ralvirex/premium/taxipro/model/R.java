package com.ralvirex.premium.taxipro.model;

public final class R {
    public static final class string {
        public static final int model_name=0x7f0b0027;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0083;
    }

}
