/*
 * Checks the optional visual fields of an item: a styled name is kept only when it shows the same
 * text as the plain name, and a model reference only when it is a resource id.
 */
package dev.sydetor.protocol.v1;

import dev.sydetor.market.MarketText;

public final class ItemVisuals {
    private ItemVisuals() {}

    public static String acceptStyled(String styled, String plain) {
        if (styled == null || plain == null || styled.length() > 512) return null;
        return MarketText.plain(styled).equals(plain) ? styled : null;
    }

    public static String sanitizeModelRef(String ref) {
        return ProtocolValidator.resourceId(ref) ? ref : null;
    }
}
