package com.garvebex.pine.towerdefense.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public final static int network_security_config=0x7f110001;

    }

    public static final class drawable {
        private drawable() {}

        public final static int ic_launcher_round=0x7f070083;
        public final static int notification_icon=0x7f0700af;
        public final static int notification_material_icon=0x7f0700b1;
    }
}
