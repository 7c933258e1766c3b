/* Lifecycle vocabulary of a tracked listing, matching ProtocolV1.LifecycleCountsDto. */
package dev.sydetor.market;

public final class ListingLifecycle {
    private ListingLifecycle() {}

    public enum State { ACTIVE, POSSIBLY_ACTIVE, DISAPPEARED, SOLD_OR_REMOVED, EXPIRED }

    public enum Freshness { FRESH, AGING, STALE }
}
