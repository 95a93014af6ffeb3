package de.evlator.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility-Klasse mit statischen Hilfen für Arrays, Strings und JSON-Datumswerte.
 */
public final class Helper {

    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Einfache BBCode-Tags, die zu gleichnamigen HTML-Tags werden.
     */
    private static final Pattern BBCODE_SIMPLE = Pattern.compile("\\[(/?)(b|i|u|s)\\]", Pattern.CASE_INSENSITIVE);

    private static final Pattern BBCODE_URL = Pattern.compile("\\[url\\](.*?)\\[/url\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern BBCODE_URL_NAMED = Pattern.compile("\\[url=([^\\]]*)\\](.*?)\\[/url\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern BBCODE_COLOR = Pattern.compile("\\[color=([^\\]]*)\\](.*?)\\[/color\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * .NET-Form "/Date(ms)/" bzw. "/Date(ms+hhmm)/"; die Millisekunden zählen ab 1970 UTC.
     */
    private static final Pattern DATE_DOTNET = Pattern.compile("/?Date\\((-?\\d+)(?:[+-]\\d{4})?\\)/?");

    /**
     * ISO-8601: Datum, optional mit Uhrzeit, Sekundenbruchteil und Zone.
     */
    private static final Pattern DATE_ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private Helper() {
    }

    /**
     * Liefert ein neues Array der Länge newLength mit den ersten Elementen von array;
     * neue Plätze bleiben null.
     */
    public static <T> T[] resize(T[] array, int newLength) {
        return Arrays.copyOf(array, newLength);
    }

    /**
     * Wie {@link #resize(Object[], int)}; neue Plätze sind 0.
     */
    public static int[] resize(int[] array, int newLength) {
        return Arrays.copyOf(array, newLength);
    }

    /**
     * Liefert ein neues Array ohne die count Elemente ab index.
     */
    public static <T> T[] remove(T[] array, int index, int count) {
        final T[] result = Arrays.copyOf(array, array.length - count);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    /**
     * @return den ersten Wert, der nicht <code>null</code> ist, sonst <code>null</code>
     */
    @SafeVarargs
    public static <T> T selectNotNull(T... values) {
        for(T value : values) {
            if(value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return den ersten Wert, der weder <code>null</code> noch leer ist, sonst <code>null</code>
     */
    public static String selectNotEmpty(String... values) {
        for(String value : values) {
            if(!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Bereitet eine Sucheingabe auf: Leerraum am Anfang und Ende entfällt, jede Folge von
     * Leerraum im Inneren wird zu einem Leerzeichen.
     *
     * @param lowerCase true, wenn die Eingabe zusätzlich klein geschrieben werden soll
     * @return die aufbereitete Eingabe, nie <code>null</code>; "" wenn nichts übrig bleibt
     */
    public static String mangleSearchString(String search, boolean lowerCase) {
        final String result = search.replaceAll("[\\s\\u00A0]+", " ").trim();
        return lowerCase ? result.toLowerCase(Locale.GERMAN) : result;
    }

    /**
     * Wandelt BBCode in HTML für {@link android.text.Html#fromHtml(String)}.
     * <p/>
     * Die Zeichen &amp;, &lt; und &gt; des Textes werden maskiert. Umgesetzt werden
     * [b], [i], [u], [s], [url]adresse[/url], [url=adresse]text[/url],
     * [color=farbe]text[/color] und Zeilenumbrüche; andere Tags bleiben als Text stehen.
     */
    public static String bbCodeToHtml(String bbCode) {
        String html = TextUtils.htmlEncode(bbCode);
        html = BBCODE_SIMPLE.matcher(html).replaceAll("<$1$2>");
        html = BBCODE_URL.matcher(html).replaceAll("<a href=\"$1\">$1</a>");
        html = BBCODE_URL_NAMED.matcher(html).replaceAll("<a href=\"$1\">$2</a>");
        html = BBCODE_COLOR.matcher(html).replaceAll("<font color=\"$1\">$2</font>");
        return html.replace("\r\n", "\n").replace("\n", "<br>");
    }

    /**
     * Liest ein Datum aus JSON, entweder in der .NET-Form "/Date(1325376000000)/" oder nach
     * ISO-8601 ("2012-01-01", "2012-01-01T10:00:00", "2012-01-01T10:00:00.000+01:00").
     * Ohne Zone gilt die lokale Zeitzone.
     *
     * @return das Datum oder <code>null</code> für leere oder unlesbare Werte
     */
    public static Date parseJsonDate(String value) {
        if(value == null) {
            return null;
        }
        final String text = value.trim();
        Matcher m = DATE_DOTNET.matcher(text);
        if(m.matches()) {
            return new Date(Long.parseLong(m.group(1)));
        }
        m = DATE_ISO.matcher(text);
        if(!m.matches()) {
            return null;
        }
        final String zone = m.group(8);
        final Calendar calendar = Calendar.getInstance(zone == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone));
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if(m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if(m.group(6) != null) {
            calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if(m.group(7) != null) {
            // only the first three digits are milliseconds
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        try {
            return calendar.getTime();
        } catch(IllegalArgumentException e) {
            // a field out of range, e.g. month 13
            return null;
        }
    }

    /**
     * Entfernt Leerraum am Anfang und Ende.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while(start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while(end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static float max(float... values) {
        float result = values[0];
        for(float value : values) {
            result = Math.max(result, value);
        }
        return result;
    }

    public static float min(float... values) {
        float result = values[0];
        for(float value : values) {
            result = Math.min(result, value);
        }
        return result;
    }
}
