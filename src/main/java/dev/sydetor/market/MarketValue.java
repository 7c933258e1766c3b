/*
 * Computes a per-unit market value from timestamped price samples and reports how far it can be
 * relied on. estimate drops unusable samples, then tries four evidence windows in order, passing
 * each to calculate. calculate groups samples under every contributor they name and caps each
 * source's weight share with computeSourceShares. buildWeighted and sampleWeight then spread each
 * share over that source's samples by trust, age and listing persistence. weightedLogQuantile
 * takes a weighted median twice, once before and once after removing outliers, and the result
 * carries confidence, quantiles and warnings. All methods are static and keep no state between
 * calls.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Canonical per-unit market-value decision produced in one measured path. The
 * newest evidence timestamp reported is the newest evidence observation in this
 * value, not the time the estimate is computed.
 */
public final class MarketValue {
    /** Estimator identity emitted with every value. */
    public static final String ALGORITHM_VERSION = "mv-2.0";

    /** Largest weight share one source may hold when at least three sources exist. */
    public static final double MAX_SOURCE_SHARE = 0.40d;
    /**
     * Milliseconds in one day; every age and window below is measured in these units against the
     * caller's now.
     */
    private static final long DAY = 86_400_000L;
    /** Exponential decay time constant of evidence weight, in days. */
    private static final double DECAY_DAYS = 14d;
    /** Outlier band (factor 4 above/below the median). */
    private static final double OUTLIER_FACTOR = 4d;
    /** Share cap for the synthetic "~fresh" contributor. */
    private static final double FRESH_SOURCE_CAP = 0.25d;

    private MarketValue() {
    }

    /** One timestamped per-unit price observation. */
    public record Sample(long listingId, double perUnit, String source, long at, double trust, boolean sale,
                         Map<String, Double> contributors, long lastSeenAt) {
        /** Convenience shape where {@code lastSeenAt} defaults to {@code at}. */
        public Sample(long listingId, double perUnit, String source, long at, double trust, boolean sale,
                      Map<String, Double> contributors) {
            // A sample that never had a separate last-seen time counts as last seen when it was
            // observed, so it gets no persistence discount in sampleWeight.
            this(listingId, perUnit, source, at, trust, sale, contributors, at);
        }

        /** Single contributor: the source itself at the sample's trust. */
        public Sample(long listingId, double perUnit, String source, long at, double trust, boolean sale) {
            // A null source gives an empty contributor map, and estimate discards samples with
            // empty contributors, so such a sample never counts.
            this(listingId, perUnit, source, at, trust, sale, source == null
                    ? Map.of() : Map.of(source, trust), at);
        }
    }

    /** The decision plus its provenance. */
    public record Estimate(Double value, String confidence, String evidenceSource, int sampleCount,
                           int independentSources, long newestEvidenceAt, String freshness,
                           String algorithmVersion, long computedAt, Double p25, Double p75,
                           Double dispersion, int establishedSources, Double maxSourceShare,
                           List<String> warnings) {
        /** Short form with the current version, no quantiles and no warnings. */
        public Estimate(Double value, String confidence, String evidenceSource, int sampleCount,
                        int independentSources, long newestEvidenceAt, String freshness) {
            // computedAt is 0 here, and establishedSources simply copies independentSources.
            this(value, confidence, evidenceSource, sampleCount, independentSources, newestEvidenceAt,
                    freshness, ALGORITHM_VERSION, 0L, null, null, null, independentSources, null, List.of());
        }

        public static Estimate unknown() {
            return unknown(0L);
        }

        /**
         * The only warning is INSUFFICIENT_EVIDENCE; value is null, so reference() returns null
         * for these.
         */
        public static Estimate unknown(long computedAt) {
            return new Estimate(null, "UNKNOWN", "NONE", 0, 0, 0L, "UNKNOWN", ALGORITHM_VERSION,
                    computedAt, null, null, null, 0, null, List.of("INSUFFICIENT_EVIDENCE"));
        }

        /** Converts this estimate to a deal reference, or null when there is no value. */
        public DealScoring.Reference reference() {
            // Any evidence source other than CONFIRMED_SALES maps to ASKING, and any freshness
            // other than FRESH maps to GLOBAL_CACHED.
            return value == null ? null : new DealScoring.Reference(
                    evidenceSource.equals("CONFIRMED_SALES") ? DealScoring.Kind.SALES : DealScoring.Kind.ASKING,
                    freshness.equals("FRESH") ? DealScoring.Origin.GLOBAL_FRESH : DealScoring.Origin.GLOBAL_CACHED,
                    value, MarketModels.Confidence.valueOf(confidence), sampleCount);
        }
    }

    /**
     * Estimate a robust per-unit value from observations taken at or before
     * {@code now}. {@code excludedListing} is forbidden from supporting its own
     * estimate. Stages are tried from confirmed sales to older asking evidence;
     * the first non-LOW result wins, otherwise the first LOW result, otherwise
     * unknown.
     */
    public static Estimate estimate(List<Sample> samples, long now, long excludedListing) {
        // Anything older than 90 days is discarded here, so no later stage can see it.
        final long NINETY_DAYS_MS = 90 * DAY;
        if (samples == null || samples.isEmpty()) {
            return Estimate.unknown(now);
        }
        // Samples in the future, with trust below 0.15, or with a non-positive or non-finite price
        // are removed; an excludedListing of 0 or below turns exclusion off.
        final List<Sample> valid = samples.stream()
                .filter(s -> s != null
                        && (excludedListing <= 0 || s.listingId != excludedListing)
                        && s.perUnit > 0d && Double.isFinite(s.perUnit)
                        && s.trust >= 0.15d && Double.isFinite(s.trust)
                        && s.at <= now && now - s.at <= NINETY_DAYS_MS
                        && s.source != null
                        && s.contributors != null && !s.contributors.isEmpty())
                .toList();
        if (valid.isEmpty()) {
            return Estimate.unknown(now);
        }
        // Stage 0: sales within 30 days; stages 1 and 2: asks within 7 or 30 days;
        // stage 3: all evidence within 90 days.
        Estimate best = Estimate.unknown(now);
        // Stage windows: 0 keeps sales up to 30 days old, 1 keeps asks up to 7 days, 2 keeps asks
        // up to 30 days, and 3 keeps everything that passed the 90-day filter.
        final long MONTH_MS = 30 * DAY;
        for (int stage = 0; stage < 4; stage++) {
            final int s = stage;
            List<Sample> window = valid.stream().filter(x -> s == 0
                    ? x.sale && now - x.at <= MONTH_MS
                    : (s == 3 || !x.sale)
                        && now - x.at <= (s == 1 ? 7 : s == 2 ? 30 : 90) * DAY).toList();
            if (s == 3) {
                // Historical stage keeps one observation per listing, preferring sales.
                Map<Long, Sample> newest = new LinkedHashMap<>();
                for (Sample x : window) {
                    // The first sample seen for a listing is kept unless a later one is a sale,
                    // which replaces it. Of two sales, the later one in list order wins.
                    newest.merge(x.listingId, x,
                            (older, newer) -> newer.sale ? newer : older);
                }
                // Without this step, a listing reported many times would count as many independent
                // observations in the historical stage.
                window = List.copyOf(newest.values());
            }
            Estimate e = calculate(window, now, stage);
            // Stages run from strongest to weakest evidence, so a MEDIUM or HIGH result from an
            // earlier stage stops the search.
            if (e.value != null && !e.confidence.equals("LOW")) {
                return e;
            }
            // Only the first LOW result is kept, so a weaker later stage never replaces a LOW
            // answer from a stronger one.
            if (best.value == null && e.value != null) {
                best = e;
            }
        }
        return best;
    }

    private static Estimate calculate(List<Sample> samples, long now, int stage) {
        // Sales need at least 3 samples and every asking stage needs 5. The same floor is checked
        // again after outliers are removed.
        final int minimum = stage == 0 ? 3 : 5;
        if (samples.size() < minimum) {
            return Estimate.unknown(now);
        }
        // A sample with several contributors is placed under each of them, so the same price can
        // appear in more than one source list.
        final Map<String, List<Sample>> sources = groupBySource(samples);
        if (sources.size() < 2) {
            return Estimate.unknown(now);
        }
        final Map<String, Double> shares = computeSourceShares(sources);
        List<Weighted> weighted = buildWeighted(sources, shares, now);
        if (weighted.isEmpty()) {
            return Estimate.unknown(now);
        }
        // This first median exists only to set the outlier band. Example: a median of 100 keeps
        // prices from 25 through 400.
        final double first = weightedLogQuantile(weighted, 0.5d);
        if (!Double.isFinite(first) || first <= 0d) {
            return Estimate.unknown(now);
        }
        // Drop samples outside a factor-4 band around the weighted log-median, then
        // recompute source balance over the inliers only.
        final List<Sample> inliers = samples.stream()
                .filter(s -> s.perUnit >= first / OUTLIER_FACTOR
                        && s.perUnit <= first * OUTLIER_FACTOR).toList();
        if (inliers.size() < minimum) {
            return Estimate.unknown(now);
        }
        // Shares are rebuilt from inliers alone, so a source that only supplied outliers loses its
        // weight instead of distorting the balance.
        final Map<String, List<Sample>> usableSources = groupBySource(inliers);
        if (usableSources.size() < 2) {
            return Estimate.unknown(now);
        }
        final Map<String, Double> usableShares = computeSourceShares(usableSources);
        weighted = buildWeighted(usableSources, usableShares, now);
        if (weighted.isEmpty()) {
            return Estimate.unknown(now);
        }

        final double value = weightedLogQuantile(weighted, 0.5d);
        final double p25 = weightedLogQuantile(weighted, 0.25d);
        final double p75 = weightedLogQuantile(weighted, 0.75d);
        if (!Double.isFinite(value) || value <= 0d) {
            return Estimate.unknown(now);
        }
        // Relative interquartile spread. Example: p25 90, p75 120 and value 100 give 0.30, which
        // is within the HIGH limit of 0.35.
        final double dispersion = (p75 - p25) / value;
        // Freshness uses the time a sample was first observed, so a listing that is still being
        // seen does not make old evidence look fresh.
        final long newestEntryObservation = inliers.stream().mapToLong(Sample::at).max().orElse(0L);
        // The reported newest evidence time does include last-seen times, but it is clamped to
        // now. The fallback is never used because inliers is not empty here.
        final long newestObservation = inliers.stream()
                .mapToLong(s -> Math.min(now, Math.max(s.at, s.lastSeenAt))).max().orElse(newestEntryObservation);
        // Only sales and 7-day asks can be FRESH, however recent the evidence in the 30- and
        // 90-day stages is.
        final boolean fresh = now - newestEntryObservation <= 2 * DAY && stage <= 1;
        // The synthetic ~fresh contributor is left out of both the established and supported
        // counts.
        final int established = (int) usableSources.keySet().stream().filter(s -> !s.equals("~fresh")).count();
        final long supported = usableSources.entrySet().stream()
                .filter(e -> !e.getKey().equals("~fresh") && e.getValue().size() >= 3).count();
        // The largest share wins; the fallback of 1 applies only when no shares exist.
        final double concentration = usableShares.values().stream().mapToDouble(Double::doubleValue).max().orElse(1d);
        final String confidence;
        // HIGH needs all of these together: spread at most 0.35, fresh evidence, three established
        // sources each with at least 3 samples, and 9 sales or 10 asks.
        if (dispersion <= 0.35d && fresh && established >= 3 && supported >= 3
                && inliers.size() >= (stage == 0 ? 9 : 10)) {
            confidence = "HIGH";
        } else if (dispersion <= 0.60d && stage < 3 && established >= 2) {
            confidence = "MEDIUM";
        } else {
            confidence = "LOW";
        }
        List<String> warnings = new ArrayList<>();
        if (stage > 0) warnings.add("ASKING_ONLY_NO_SALES");
        if (established < 2) warnings.add("INSUFFICIENT_ESTABLISHED_SOURCES");
        // The small tolerance over MAX_SOURCE_SHARE keeps rounding in the share calculation from
        // raising the warning. With only two sources the cap is 1, so this warning can still fire.
        if (concentration > 0.400001d) warnings.add("SOURCE_CONCENTRATION_HIGH");
        if (dispersion > 0.60d) warnings.add("WIDE_DISPERSION");
        if (!fresh) warnings.add("STALE_EVIDENCE");
        final String sourceName = stage == 0 ? "CONFIRMED_SALES"
                : stage == 1 ? "RECENT_GLOBAL_LISTINGS"
                : stage == 2 ? "GLOBAL_HISTORY"
                : "HISTORICAL";
        // sampleCount is the inlier count, and independentSources includes ~fresh while
        // establishedSources does not.
        return new Estimate(value, confidence, sourceName, inliers.size(),
                usableSources.size(), newestObservation, fresh ? "FRESH" : "AGING",
                ALGORITHM_VERSION, now, p25, p75, dispersion, established, concentration,
                List.copyOf(warnings));
    }

    /**
     * LinkedHashMap keeps sources in the order they first appear, which later sets the order in
     * which share caps are tested.
     */
    private static Map<String, List<Sample>> groupBySource(List<Sample> samples) {
        Map<String, List<Sample>> sources = new LinkedHashMap<>();
        for (Sample s : samples) {
            for (Map.Entry<String, Double> contributor : s.contributors.entrySet()) {
                String key = contributor.getKey();
                Double w = contributor.getValue();
                // Contributors with a null name or a zero, negative or non-finite weight are
                // ignored, so their samples are not filed under them.
                if (key != null && w != null && Double.isFinite(w) && w > 0) {
                    sources.computeIfAbsent(key, x -> new ArrayList<>()).add(s);
                }
            }
        }
        return sources;
    }

    /**
     * Contributor-weighted water-filling: sources above their cap are pinned at
     * the cap and the remaining mass is shared among the rest.
     */
    static Map<String, Double> computeSourceShares(Map<String, List<Sample>> sources) {
        // A source's raw weight is the average weight that its samples give it as a contributor.
        // The 0.15 fallback matches the lowest trust estimate accepts.
        Map<String, Double> raw = new LinkedHashMap<>();
        for (Map.Entry<String, List<Sample>> source : sources.entrySet()) {
            String sourceName = source.getKey();
            double average = source.getValue().stream()
                    .mapToDouble(s -> s.contributors.getOrDefault(sourceName, 0d))
                    .filter(w -> Double.isFinite(w) && w > 0d).average().orElse(0.15d);
            raw.put(sourceName, average);
        }
        int k = raw.size();
        if (k == 0) {
            return Map.of();
        }
        // With one or two sources no cap applies. Each source gets a share in proportion to its
        // raw weight, and the shares sum to 1.
        double cap = k >= 3 ? MAX_SOURCE_SHARE : 1d;
        Map<String, Double> out = new LinkedHashMap<>();
        Set<String> anchored = new HashSet<>();
        double remainingMass = 1d;
        // Each pass pins sources whose proportional share exceeds their cap. When a pass pins
        // nothing, the remaining mass is split among unpinned sources. Example: raw weights 0.9,
        // 0.05 and 0.05 pin the first at 0.40, then give 0.30 to each of the others.
        for (int iter = 0; iter < k + 2; iter++) {
            double free = 0d;
            for (Map.Entry<String, Double> e : raw.entrySet()) {
                if (!anchored.contains(e.getKey())) {
                    free += e.getValue();
                }
            }
            // Every source is pinned at its cap, so nothing is left to distribute.
            if (free <= 0d) {
                break;
            }
            boolean changed = false;
            for (Map.Entry<String, Double> e : raw.entrySet()) {
                String s = e.getKey();
                if (anchored.contains(s)) {
                    continue;
                }
                double proportional = remainingMass * (e.getValue() / free);
                // ~fresh is capped at 0.25 even when there are fewer than three sources.
                double sourceCap = s.equals("~fresh") ? Math.min(cap, FRESH_SOURCE_CAP) : cap;
                if (proportional > sourceCap + 1e-12d) {
                    out.put(s, sourceCap);
                    anchored.add(s);
                    remainingMass -= sourceCap;
                    changed = true;
                }
            }
            if (changed) {
                continue;
            }
            for (Map.Entry<String, Double> e : raw.entrySet()) {
                if (!anchored.contains(e.getKey())) {
                    out.put(e.getKey(), remainingMass * (e.getValue() / free));
                }
            }
            break;
        }
        return out;
    }

    /** A price with its normalised weight. */
    private record Weighted(double price, double weight) {}

    /** Splits each source's share across its samples in proportion to sample weight. */
    private static List<Weighted> buildWeighted(Map<String, List<Sample>> sources,
                                                Map<String, Double> shares, long now) {
        // The weights of one source's samples add up to that source's share, so the whole list
        // adds up to about 1.
        List<Weighted> weighted = new ArrayList<>();
        for (Map.Entry<String, List<Sample>> source : sources.entrySet()) {
            String sourceName = source.getKey();
            double share = shares.getOrDefault(sourceName, 0d);
            if (share <= 0d) {
                continue;
            }
            List<Sample> samples = source.getValue();
            double[] raw = new double[samples.size()];
            double total = 0d;
            for (int i = 0; i < samples.size(); i++) {
                double w = sampleWeight(samples.get(i), sourceName, now);
                raw[i] = w;
                total += w;
            }
            // A source whose samples all have zero weight is skipped, and its share is not handed
            // to other sources.
            if (total <= 0d || !Double.isFinite(total)) {
                continue;
            }
            for (int i = 0; i < samples.size(); i++) {
                double normalised = raw[i] / total * share;
                if (normalised > 0d && Double.isFinite(normalised)) {
                    weighted.add(new Weighted(samples.get(i).perUnit, normalised));
                }
            }
        }
        return weighted;
    }

    /** A source the sample does not list as a contributor gives zero weight. */
    private static double sampleWeight(Sample s, String sourceName, long now) {
        // Weight depends on the source being scored, so the same sample can weigh differently
        // under each of its contributors.
        double contributor = s.contributors.getOrDefault(sourceName, 0d);
        if (contributor <= 0d || !Double.isFinite(contributor)) {
            return 0d;
        }
        // The lower of sample trust and contributor weight is used, so neither can raise the
        // other.
        double trust = Math.min(s.trust, contributor);
        // Weight decays with a 14-day time constant: a 14-day-old sample keeps about 0.37 of its
        // weight.
        double ageDays = Math.max(0d, (now - s.at) / (double) DAY);
        double recency = Math.exp(-ageDays / DECAY_DAYS);
        // Asks that stay listed longer than three days are discounted hyperbolically,
        // down to a floor of 0.25.
        double persistence = 1d;
        // Only asks are discounted. Example: a listing seen over 10 days scores 1/(1+1)=0.5, and
        // the 0.25 floor is reached at 24 days.
        if (!s.sale && s.lastSeenAt > s.at) {
            double live = (s.lastSeenAt - s.at) / (double) DAY;
            if (live > 3d) {
                persistence = Math.max(0.25d, 1d / (1d + ((live - 3d) / 7d)));
            }
        }
        return trust * recency * persistence;
    }

    static double weightedLogQuantile(List<Weighted> samples, double p) {
        // Samples are sorted by price, and entries with a non-positive or non-finite price or
        // weight are dropped first.
        List<Weighted> sorted = samples.stream()
                .filter(x -> x.price > 0d && Double.isFinite(x.price)
                        && x.weight > 0d && Double.isFinite(x.weight))
                .sorted(Comparator.comparingDouble(Weighted::price)).toList();
        if (sorted.isEmpty()) {
            return Double.NaN;
        }
        List<Weighted> grouped = new ArrayList<>(sorted.size());
        for (Weighted x : sorted) {
            // Equal prices are merged so that a quantile landing exactly on a boundary moves to a
            // different price, not to a copy of the same one.
            if (!grouped.isEmpty() && Double.compare(grouped.getLast().price, x.price) == 0) {
                Weighted previous = grouped.removeLast();
                grouped.add(new Weighted(previous.price, previous.weight + x.weight));
            } else {
                grouped.add(x);
            }
        }
        if (grouped.size() == 1) {
            return grouped.getFirst().price;
        }
        double total = 0d;
        for (Weighted x : grouped) {
            total += x.weight;
        }
        if (total <= 0d) {
            return Double.NaN;
        }
        // target is the cumulative weight at which the quantile lies; epsilon scales with total so
        // that rounding still counts as an exact hit.
        final double target = p * total;
        final double epsilon = 1e-12d * total;
        double previous = 0d;
        for (int i = 0; i < grouped.size(); i++) {
            double cumulative = previous + grouped.get(i).weight;
            // The first price whose cumulative weight passes the target is the quantile.
            if (target < cumulative - epsilon) {
                return grouped.get(i).price;
            }
            // An exact hit takes the geometric mean of this price and the next. Example: prices 10
            // and 40 weighted 0.5 each give a median of 20.
            if (Math.abs(target - cumulative) <= epsilon) {
                if (i + 1 < grouped.size()) {
                    return Math.exp(0.5d * (Math.log(grouped.get(i).price)
                            + Math.log(grouped.get(i + 1).price)));
                }
                return grouped.get(i).price;
            }
            previous = cumulative;
        }
        // Reached only when rounding leaves the target above every cumulative sum, for example
        // when p is 1.
        return grouped.getLast().price;
    }
}
