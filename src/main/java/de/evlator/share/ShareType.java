/*
 * Lists the sharing targets; byString matches a name case-insensitively through English
 * upper-casing and returns null for a null or unknown name.
 */
package de.evlator.share;

import java.util.Locale;

public enum ShareType {

    FACEBOOK,

    TWITTER,

    GOOGLEPLUS,

    EMAIL,

    DEVICE,

    WHATSAPP;

    public static ShareType byString(String aName) {
        if (aName != null) {
            final String lName = aName.toUpperCase(Locale.ENGLISH);
            for (ShareType s : ShareType.values()) {
                if (lName.equals(s.name())) return s;
            }
        }
        return null;
    }
}
