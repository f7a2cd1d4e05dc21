package com.belrazo.internalsdk.core;

final public class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131953605;
    }
}
