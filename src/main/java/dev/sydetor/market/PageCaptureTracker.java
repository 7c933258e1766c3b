/*
 * Filters repeated refreshes of a paged menu so that each page is reported once it has stayed
 * unchanged for STABLE_MILLIS, and again no sooner than REEMIT_MILLIS after that. observe must be
 * called on each refresh with a current time; the four fields hold the page being watched between
 * calls.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.Optional;

/**
 * Turns repeated menu refreshes into at most one observation per stable page, re-emitted only after
 * REEMIT_MILLIS. A change of the listing identifiers or page count restarts the stability window.
 */
public final class PageCaptureTracker {
    public static final long STABLE_MILLIS = 1_200L;
    public static final long REEMIT_MILLIS = 120_000L;

    /**
     * key and signature identify the page being watched, stableSince is when it last changed, and
     * emittedAt is the last emission time, 0 meaning none yet.
     */
    private String key;
    private int signature;
    private long stableSince;
    private long emittedAt;

    public record Sighting(String category, int page, int totalPages, List<String> refs, boolean complete,
                           long observedAt, String sortMode) {
        public Sighting(String category, int page, int totalPages, List<String> refs, boolean complete, long observedAt) {
            this(category, page, totalPages, refs, complete, observedAt, null);
        }
    }

    public Optional<Sighting> observe(AuctionObserver.PageInfo info, long now) {
        if (info == null || info.category() == null) { reset(); return Optional.empty(); }
        String current = info.category() + "|" + info.page() + "|"
                + (info.sortMode() == null ? "" : info.sortMode());
        int currentSignature = 31 * info.listingRefs().hashCode() + info.totalPages();
        // Any change starts the stability window again and clears emittedAt, so the new page can
        // be emitted as soon as it is stable.
        if (!current.equals(key) || currentSignature != signature) {
            key = current;
            signature = currentSignature;
            stableSince = now;
            emittedAt = 0L;
            return Optional.empty();
        }

        // Example: first seen at 0 ms, a refresh at 1000 returns nothing, one at 1300 emits, and
        // the next emission comes no earlier than 121300.
        if (now - stableSince < STABLE_MILLIS) return Optional.empty();
        if (emittedAt != 0L && now - emittedAt < REEMIT_MILLIS) return Optional.empty();
        emittedAt = now;
        return Optional.of(new Sighting(info.category(), info.page(), info.totalPages(),
                List.copyOf(info.listingRefs()), info.complete() && !info.listingRefs().isEmpty(), now, info.sortMode()));
    }

    public void reset() {
        key = null;
        signature = 0;
        stableSince = 0;
        emittedAt = 0;
    }
}
