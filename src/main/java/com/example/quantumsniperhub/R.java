package com.example.quantumsniperhub;

/**
 * Resource index for the application's resources.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080066;
        public static int ic_launcher_foreground = 0x7f080067;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;

        private string() {
        }
    }

    public static final class raw {
        public static int cash_register = 0x7f0e0000;

        private raw() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f120001;
        public static int backup_rules = 0x7f120000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_QuantumSniperHub = 0x7f10010e;

        private style() {
        }
    }
}
