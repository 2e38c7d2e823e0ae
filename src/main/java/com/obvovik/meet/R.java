package com.obvovik.meet;

/** 精简版 R：声明本应用的资源 id。 */
public final class R {
    private R() {}
    public static final class layout { public static int activity_main = 0x7f030000; private layout(){} }
    public static final class id {
        public static int btnJoin = 0x7f020000, btnLeave = 0x7f020001, btnSend = 0x7f020002,
            btnShare = 0x7f020003, etChat = 0x7f020004, etName = 0x7f020005,
            etRoom = 0x7f020006, tvChat = 0x7f020007,
            tvPlaceholder = 0x7f020008, tvStatus = 0x7f020009, videoArea = 0x7f02000a;
        private id(){} }
    public static final class drawable { public static int ic_launcher = 0x7f010000; private drawable(){} }
    public static final class style { public static int AppTheme = 0x7f040000; private style(){} }
}
