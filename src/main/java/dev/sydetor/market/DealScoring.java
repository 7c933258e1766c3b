/*
 * Decides whether a listing is a deal by choosing a price reference and grading the outcome.
 * choose orders candidate references by reliability, kind and origin. evaluate hands the price
 * arithmetic to DealMath and then calls grade. grade applies blocking rules that suppress the
 * deal, followed by stepwise downgrades, adding a note for each rule that fires. Asking-price
 * references demand a larger discount than sales references.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Pure deal scoring.
 *  A purchase price (sales) is a strictly better reference than the current
 *  asking price (market). Relevant facts arrive only via typed parameters;
 *  this class holds no hidden state. */
public final class DealScoring {
    /**
     * A reference is reliable only with at least this many samples: three completed sales, or ten
     * asking observations.
     */
    public static final int RELIABLE_SALES = 3;
    public static final int RELIABLE_ASKING = 10;
    /**
     * This is the floor for the required discount whenever the reference is an asking price.
     */
    public static final double MIN_ASKING_DISCOUNT_PERCENT = 30.0;

    private DealScoring() {}

    public enum Kind { SALES, ASKING }
    public enum Origin { GLOBAL_FRESH, GLOBAL_CACHED, LOCAL }
    public enum Grade {
        STRONG, GOOD, WEAK, SUPPRESSED;
        /**
         * Downgrades stop at WEAK: WEAK and SUPPRESSED map to themselves, so downgrading never
         * suppresses.
         */
        Grade down() { return this == STRONG ? GOOD : this == GOOD ? WEAK : this; }
    }

    public record Reference(Kind kind, Origin origin, double perItem,
                            MarketModels.Confidence confidence, int samples) {
        /**
         * Besides the sample count, a reliable reference needs MEDIUM or better confidence,
         * compared by declaration order, and a positive per-item value.
         */
        public boolean reliable() {
            boolean enough = samples >= (kind == Kind.SALES ? RELIABLE_SALES : RELIABLE_ASKING);
            return enough && confidence.ordinal() >= MarketModels.Confidence.MEDIUM.ordinal() && perItem > 0;
        }
        public String sourceLabel() {
            if (origin == Origin.LOCAL) return kind == Kind.SALES ? "Local sales" : "Local";
            if (origin == Origin.GLOBAL_CACHED) return "Cached global";
            return kind == Kind.SALES ? "Completed sales" : "Global market";
        }
        /**
         * Reliable references take ranks 1 to 5 and unreliable ones 6 to 10, so any reliable
         * reference beats any unreliable one. Within each group, sales share one rank whatever
         * their origin.
         */
        int rank() {
            if (reliable()) {
                if (kind == Kind.SALES) return 1;
                if (origin == Origin.GLOBAL_FRESH) return 2;
                if (origin == Origin.GLOBAL_CACHED) return 3;
                if (origin == Origin.LOCAL) return 4;
                return 5;
            }
            if (kind == Kind.SALES) return 6;
            if (origin == Origin.GLOBAL_FRESH) return 7;
            if (origin == Origin.GLOBAL_CACHED) return 8;
            if (origin == Origin.LOCAL) return 9;
            return 10;
        }
    }

    /** Deterministic: reliable sales, then reliable global asking, then reliable
     *  cached global, then reliable local; otherwise the most reliable, with
     *  sales still preferred over asking. */
    public static Optional<Reference> choose(List<Reference> candidates) {
        // Nulls and non-positive or non-finite values are dropped. Ties on rank break by origin
        // order, then higher confidence, then more samples. For example, reliable local sales
        // (rank 1) beat reliable fresh global asking (rank 2). An empty list gives an empty
        // result.
        return candidates.stream()
                .filter(r -> r != null && r.perItem() > 0 && Double.isFinite(r.perItem()))
                .min(Comparator.comparingInt(Reference::rank)
                        .thenComparingInt(r -> r.origin().ordinal())
                        .thenComparing(Comparator.comparingInt((Reference r) -> r.confidence().ordinal()).reversed())
                        .thenComparing(Comparator.comparingInt(Reference::samples).reversed()));
    }

    public record Context(ListingLifecycle.State state,
                          ListingLifecycle.Freshness freshness,
                          LiquidityModel.Liquidity liquidity,
                          boolean conditionKnown,
                          boolean parsedReliably) {
        /**
         * Describes a listing seen right now: active, fresh, condition known and parsed reliably.
         */
        public static Context visible(LiquidityModel.Liquidity liquidity) {
            return new Context(ListingLifecycle.State.ACTIVE, ListingLifecycle.Freshness.FRESH,
                    liquidity, true, true);
        }
        public Context withCondition(boolean known) {
            return new Context(state, freshness, liquidity, known, parsedReliably);
        }
    }

    public record Thresholds(double taxPercent, double minDiscountPercent,
                             long minProfit, boolean allowUnreliable) {
        /**
         * Defaults are 2% tax, a 25% minimum discount and at least 10,000 profit, with unreliable
         * references suppressed.
         */
        public static Thresholds defaults() { return new Thresholds(2.0, 25.0, 10_000L, false); }
    }

    public record Deal(Reference reference, double marketValue, double spread,
                       double discountPercent, double tax, double netProfit,
                       Grade grade, List<String> notes) {
        public boolean suppressed() { return grade == Grade.SUPPRESSED; }
    }

    public static Optional<Deal> evaluate(double asking, int quantity, Reference reference,
                                          Context context, Thresholds thresholds) {
        if (reference == null) return Optional.empty();
        // With the defaults, an asking reference requires a 30% discount instead of 25%.
        double minDiscount = reference.kind() == Kind.ASKING
                ? Math.max(thresholds.minDiscountPercent(), MIN_ASKING_DISCOUNT_PERCENT)
                : thresholds.minDiscountPercent();
        var math = DealMath.evaluate(asking, Math.max(1, quantity), reference.perItem(),
                thresholds.taxPercent(), minDiscount, thresholds.minProfit());
        // When DealMath yields nothing there is no deal. A suppressed grade still returns a Deal,
        // so callers check suppressed().
        if (math.isEmpty()) return Optional.empty();
        DealMath.Result r = math.get();
        List<String> notes = new ArrayList<>();
        Grade grade = grade(reference, context, thresholds.allowUnreliable(), notes);
        return Optional.of(new Deal(reference, r.market(), r.spread(), r.discountPercent(),
                r.tax(), r.netProfit(), grade, List.copyOf(notes)));
    }

    /** Hard safety rules first (closed listing / missing condition / unparsed item /
     *  unreliable reference without opt-in), then conservative downgrades. */
    static Grade grade(Reference reference, Context context, boolean allowUnreliable,
                       List<String> notes) {
        // The four blocking rules are checked in this order and return at once, so only the first
        // failure gets a note.
        if (context.state() != ListingLifecycle.State.ACTIVE
                && context.state() != ListingLifecycle.State.POSSIBLY_ACTIVE) {
            notes.add("Listing is not believed to be open");
            return Grade.SUPPRESSED;
        }
        if (!context.conditionKnown()) {
            notes.add("Condition of the special item is unknown");
            return Grade.SUPPRESSED;
        }
        if (!context.parsedReliably()) {
            notes.add("Item could not be identified reliably");
            return Grade.SUPPRESSED;
        }
        if (!reference.reliable() && !allowUnreliable) {
            notes.add("Market value is based on too little data");
            return Grade.SUPPRESSED;
        }
        // HIGH confidence starts at STRONG. Otherwise sales start at GOOD and asking prices at
        // WEAK.
        Grade grade;
        if (reference.kind() == Kind.SALES) {
            grade = reference.confidence() == MarketModels.Confidence.HIGH ? Grade.STRONG : Grade.GOOD;
        } else {
            grade = reference.confidence() == MarketModels.Confidence.HIGH ? Grade.STRONG : Grade.WEAK;
        }
        if (reference.kind() == Kind.ASKING) {
            notes.add("Compared with asking prices, not paid prices");
        }
        // For example, HIGH-confidence cached sales drop from STRONG to GOOD here.
        if (reference.origin() != Origin.GLOBAL_FRESH) {
            grade = grade.down();
            notes.add(reference.origin() == Origin.LOCAL ? "Based on your own observations only"
                    : "Based on cached global data");
        }
        // An unreliable reference reaches this point only through the opt-in, and it is then set
        // to WEAK whatever came before.
        if (!reference.reliable()) {
            grade = Grade.WEAK;
        }
        // Unknown liquidity only caps STRONG at GOOD, whereas LOW liquidity below costs a full
        // step.
        if (context.liquidity() == LiquidityModel.Liquidity.UNKNOWN && grade == Grade.STRONG) {
            grade = Grade.GOOD;
            notes.add("Liquidity is not yet known");
        }
        if (context.liquidity() == LiquidityModel.Liquidity.LOW) {
            grade = grade.down();
            notes.add("Low liquidity: may be hard to resell");
        }
        // POSSIBLY_ACTIVE takes precedence over freshness, so at most one of these two downgrades
        // applies. For example, STRONG fresh-global sales with LOW liquidity and AGING data end as
        // WEAK.
        if (context.state() == ListingLifecycle.State.POSSIBLY_ACTIVE) {
            grade = grade.down();
            notes.add("Listing was not seen recently");
        } else if (context.freshness() == ListingLifecycle.Freshness.STALE
                || context.freshness() == ListingLifecycle.Freshness.AGING) {
            grade = grade.down();
            notes.add("Listing data is getting old");
        }
        return grade;
    }
}
