/*
 * Where a canonical definition came from: its source (the names ProtocolValidator accepts), its
 * status, a confidence, how many distinct copies back it and an optional reason.
 */
package dev.sydetor.canonical;

import dev.sydetor.market.MarketModels;

public record CanonicalProvenance(Source source, Status status, MarketModels.Confidence confidence,
                                  int distinctCopies, String reason) {
    public enum Source {
        LOCAL_VERIFIED, REMOTE_VERIFIED, SERVER_INFERRED, LOCAL_INFERRED, NONE;

        public boolean inferred() {
            return this == SERVER_INFERRED || this == LOCAL_INFERRED;
        }
    }

    public enum Status { VERIFIED, INFERRED, MISSING }

    public String summary() {
        return source + " (" + status + (confidence == null ? "" : ", " + confidence)
                + (distinctCopies > 0 ? ", " + distinctCopies + " copies" : "") + ")"
                + (reason == null ? "" : ": " + reason);
    }
}
