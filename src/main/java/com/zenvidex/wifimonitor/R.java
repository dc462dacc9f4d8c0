package com.zenvidex.wifimonitor;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int FrameLayout1=0x7f070000;
        public static final int IPButton=0x7f070004;
        public static final int StartButton=0x7f070002;
        public static final int StopButton=0x7f070003;
        public static final int action_settings=0x7f070007;
        public static final int cbAutoStart=0x7f070006;
        public static final int cbStartOnBoot=0x7f070005;
        public static final int textViewLogActivity=0x7f070001;
    }
    public static final class layout {
        public static final int activity_wifi_monitor_logs=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int wifi_monitor_logs=0x7f060000;
    }
    public static final class string {
        public static final int action_settings=0x7f050003;
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int hello_world=0x7f050004;
        public static final int title_activity_wifi_monitor_logs=0x7f050002;
    }
}
