package net.weltelix.cherrychaser.plus;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int CURR_DOLLAR=0x7f060002;
        public static final int CURR_EURO=0x7f060003;
        public static final int CURR_POUND=0x7f060004;
        public static final int MENU_ACHIEVE=0x7f060000;
        public static final int MENU_CREDITS=0x7f060008;
        public static final int MENU_CURRENCY=0x7f060001;
        public static final int MENU_INSTRUCT=0x7f060007;
        public static final int MENU_SOUND=0x7f060006;
        public static final int MENU_VIBRATE=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int loading=0x7f040000;
    }
}
