package de.evlator.util;

/**
 * Statisches Logging über {@link android.util.Log}.
 * <p/>
 * Das Tag darf ein beliebiges Objekt sein: ein String wird unverändert verwendet,
 * eine Klasse mit ihrem einfachen Namen, jedes andere Objekt mit dem einfachen
 * Namen seiner Klasse. Ausgegeben wird nur, was mindestens {@link #LOGLEVEL_MINIMUM}
 * erreicht.
 */
public final class Log {

    /**
     * Kleinste Stufe (wie {@link android.util.Log#VERBOSE} bis {@link android.util.Log#ERROR}),
     * die noch ausgegeben wird.
     */
    public static int LOGLEVEL_MINIMUM = android.util.Log.VERBOSE;

    private static boolean debug = true;

    private Log() {
    }

    /**
     * Schaltet zusätzliche Debug-Ausgaben ein oder aus.
     */
    public static void setDebug(boolean debug) {
        Log.debug = debug;
    }

    /**
     * @return true, gdw. zusätzliche Debug-Ausgaben erwünscht sind
     */
    public static boolean isDebug() {
        return debug;
    }

    public static void v(Object tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void d(Object tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(Object tag, String msg) {
        println(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(Object tag, String msg) {
        println(android.util.Log.WARN, tag, msg, null);
    }

    public static void e(Object tag, String msg) {
        println(android.util.Log.ERROR, tag, msg, null);
    }

    /**
     * Gibt die Meldung des Throwable samt Stacktrace aus.
     */
    public static void e(Object tag, Throwable t) {
        println(android.util.Log.ERROR, tag, String.valueOf(t), t);
    }

    public static void e(Object tag, String msg, Throwable t) {
        println(android.util.Log.ERROR, tag, msg, t);
    }

    /**
     * Liefert den Namen zum Tag: String wie er ist, Klasse und sonstiges Objekt mit
     * dem einfachen Klassennamen (bei anonymen Klassen der volle Name).
     */
    private static String tagName(Object tag) {
        if(tag instanceof String) {
            return (String) tag;
        }
        final Class<?> cls = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        final String name = cls.getSimpleName();
        return name.length() > 0 ? name : cls.getName();
    }

    private static void println(int level, Object tag, String msg, Throwable t) {
        if(level >= LOGLEVEL_MINIMUM) {
            android.util.Log.println(level, tagName(tag), t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
        }
    }
}
