/* Reasons a client may give when it reports a special item's canonical definition. */
package dev.sydetor.protocol.v1;

import java.util.Locale;

public enum ReportReason {
    WRONG_CONDITION, WRONG_ENCHANTMENTS, BUGGED_VARIANT, OTHER;

    /** The constant named by the text, case-insensitively, or null. */
    public static ReportReason parse(String text) {
        if (text == null) return null;
        try {
            return valueOf(text.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
