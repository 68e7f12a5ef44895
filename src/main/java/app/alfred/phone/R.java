package app.alfred.phone;

/** Resource references. */
public final class R {
    /** Accessors for color resources. */
    public static final class color {
        public static final int back = 0x7f010000;
        public static final int clear = 0x7f010001;
    }

    /** Accessors for drawable resources. */
    public static final class drawable {
        public static final int alert = 0x7f020000;
        public static final int alfred = 0x7f020001;
        public static final int card = 0x7f020002;
        public static final int claude = 0x7f020003;
        public static final int codex = 0x7f020004;
        public static final int dot = 0x7f020005;
        public static final int gemini = 0x7f020006;
        public static final int icon_front = 0x7f020007;
        public static final int next = 0x7f020008;
        public static final int preview = 0x7f020009;
        public static final int refresh = 0x7f02000a;
        public static final int ring = 0x7f02000b;
        public static final int row = 0x7f02000c;
    }

    /** Accessors for XML layouts. */
    public static final class layout {
        /** Chat row inside the home-screen widget. */
        public static final int row = 0x7f040000;
        /** Home-screen widget. */
        public static final int widget = 0x7f040001;
    }

    /** Accessors for mipmap resources. */
    public static final class mipmap {
        public static final int icon = 0x7f050000;
    }

    /** Accessors for view identifiers. */
    public static final class id {
        public static final int cosmos = 0x7f030000;
        public static final int doing = 0x7f030001;
        public static final int dot = 0x7f030002;
        public static final int logo = 0x7f030003;
        public static final int name = 0x7f030004;
        public static final int next = 0x7f030005;
        public static final int refresh = 0x7f030006;
        public static final int row = 0x7f030007;
        public static final int rows = 0x7f030008;
    }

    /** Accessors for XML resources. */
    public static final class xml {
        public static final int widget = 0x7f080000;
    }

    /** Accessors for strings. */
    public static final class string {
        public static final int widget_about = 0x7f060000;
    }

    /** Accessors for style resources. */
    public static final class style {
        public static final int Alfred = 0x7f070000;
    }
}
