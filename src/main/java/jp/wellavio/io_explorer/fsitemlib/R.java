package jp.wellavio.io_explorer.fsitemlib;

public final class R {
    public static final class bool {
        public static final int dummy=0x7f050000;
    }
}
