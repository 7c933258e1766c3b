/*
 * Computes asking-price statistics for one fingerprint from observed auction listings and attaches
 * completed-sale statistics. The listing overload turns listings into PriceSamples, marking
 * visibility and low parsing confidence. calculateSamples filters and pools the samples, then
 * derives quantiles, trimmed means, current lowest prices, supply and a confidence. quantile and
 * trimmedMean expect lists sorted ascending.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.Set;

public final class MarketStatistics {
    private static final long DAY = 86_400_000L;
    /**
     * Samples older than 90 days are used only when no newer ones exist.
     */
    private static final long MAX_HISTORY_WINDOW = 90 * DAY;

    /** Input for the pure calculator. It accepts parsed facts rather than
     * game objects. */
    public record PriceSample(long price, int quantity, long observedAt, boolean visible,
                              Long expiresAt, boolean lowConfidence) {
        public double unitPrice() { return (double) price / Math.max(1, quantity); }
    }

    private MarketStatistics() {}

    public static MarketModels.MarketStats calculate(String fingerprint,
            List<MarketModels.AuctionListing> observations, Set<String> visibleIds, long now) {
        // This overload passes no sales and a 7-day preference.
        return calculate(fingerprint, observations, visibleIds, List.of(), now, 7);
    }

    public static MarketModels.MarketStats calculate(String fingerprint,
            List<MarketModels.AuctionListing> observations, Set<String> visibleIds,
            List<MarketModels.CompletedSale> sales, long now, int preferredDays) {
        // Because && binds tighter than ||, either a LOW event-item confidence or a storage-crate
        // parse below HIGH marks a sample as low confidence. Visibility means its id is in
        // visibleIds.
        List<PriceSample> samples = observations.stream()
                .filter(o -> o != null && o.price() != null && o.price() > 0
                        && o.itemSnapshot() != null && fingerprint.equals(o.itemSnapshot().fingerprint()))
                .map(o -> new PriceSample(o.price(), o.quantity(), o.observedAt(),
                        visibleIds.contains(o.uniqueObservedId()), o.expiresAt(),
                        o.itemSnapshot().eventItem() != null
                                && o.itemSnapshot().eventItem().confidence() == MarketModels.Confidence.LOW
                                || o.itemSnapshot().storageCrate() != null
                                && o.itemSnapshot().storageCrate().parsingConfidence() != MarketModels.Confidence.HIGH))
                .toList();
        return calculateSamples(fingerprint, samples, sales, now, preferredDays);
    }

    public static MarketModels.MarketStats calculateSamples(String fingerprint, List<PriceSample> samples,
            List<MarketModels.CompletedSale> sales, long now, int preferredDays) {
        // Sale statistics are computed first, so they are attached even when no asking sample is
        // valid.
        MarketModels.SaleStats paid = CompletedSaleStatistics.calculate(fingerprint, sales, now, preferredDays);
        List<PriceSample> valid = samples.stream().filter(o -> o != null && o.price() > 0 && o.observedAt() <= now).toList();
        if (valid.isEmpty()) {
            return new MarketModels.MarketStats(fingerprint, 0, 0, null, null, null, null, null, null, null,
                    null, null, null, MarketModels.Confidence.LOW, paid, null, null, 0);
        }
        List<PriceSample> inHorizon = valid.stream()
                .filter(o -> now - o.observedAt() <= MAX_HISTORY_WINDOW).toList();
        List<PriceSample> pool = inHorizon.isEmpty() ? valid : inHorizon;
        List<PriceSample> highConf = pool.stream().filter(o -> !o.lowConfidence()).toList();
        // Low-confidence samples are used only when fewer than two clean ones exist, and then the
        // whole pool is kept. For example, one clean and three low samples give all four, and
        // anyLowConfidence then forces LOW.
        boolean usedLowConfidence = highConf.size() < 2 && highConf.size() < pool.size();
        List<PriceSample> matched = usedLowConfidence ? pool : (highConf.isEmpty() ? pool : highConf);
        boolean anyLowConfidence = matched.stream().anyMatch(PriceSample::lowConfidence);
        List<Double> prices = matched.stream().map(o -> (double) o.price()).sorted().toList();
        List<Double> units = matched.stream().map(PriceSample::unitPrice).sorted().toList();
        int n = units.size();
        double medianTotal = quantile(prices, 0.50);
        double medianUnit = quantile(units, 0.50);
        double p25Unit = quantile(units, 0.25);
        double p75Unit = quantile(units, 0.75);
        // current counts visible samples even if they have expired. active also requires a future
        // expiry, and a null expiry counts as open.
        int current = (int) matched.stream().filter(PriceSample::visible).count();
        List<PriceSample> active = matched.stream()
                .filter(o -> o.visible() && (o.expiresAt() == null || o.expiresAt() > now)).toList();
        Double currentLowest = active.stream().mapToDouble(PriceSample::price).boxed().min(Double::compare).orElse(null);
        Double currentLowestPerItem = active.stream().mapToDouble(PriceSample::unitPrice).boxed().min(Double::compare).orElse(null);
        // Each active listing contributes at least one unit to supply.
        int supply = active.stream().mapToInt(o -> Math.max(1, o.quantity())).sum();
        List<Double> dayUnits = matched.stream().filter(o -> now - o.observedAt() <= DAY)
                .map(PriceSample::unitPrice).sorted().toList();
        List<Double> weekUnits = matched.stream().filter(o -> now - o.observedAt() <= 7 * DAY)
                .map(PriceSample::unitPrice).sorted().toList();
        MarketModels.Confidence confidence = askingConfidence(
                n, weekUnits.size(), p25Unit, medianUnit, p75Unit, anyLowConfidence);
        // Medians and quartiles are reported only with two or more samples, while the lowest and
        // highest prices are always present.
        return new MarketModels.MarketStats(fingerprint, n, current,
                n < 2 ? null : medianTotal, n < 2 ? null : medianUnit, trimmedMean(prices),
                trimmedMean(units), n < 2 ? null : p25Unit, n < 2 ? null : p75Unit,
                prices.getFirst(), prices.getLast(),
                dayUnits.size() < 2 ? null : quantile(dayUnits, 0.50),
                weekUnits.size() < 2 ? null : quantile(weekUnits, 0.50), confidence, paid,
                currentLowest, currentLowestPerItem, supply);
    }

    /** Current asking prices are a useful benchmark, but never a historical
     * paid value. Confidence therefore depends on enough observations, recent
     * coverage, stable spread and reliable identities. */
    public static MarketModels.Confidence askingConfidence(int samples, int lastWeek,
            double p25, double median, double p75, boolean anyLowConfidence) {
        if (samples <= 0 || anyLowConfidence) return MarketModels.Confidence.LOW;
        // Data is stale when the last week holds fewer than min(samples, 5) observations. For
        // example, 20 samples with 4 in the week are stale, and 3 samples need all 3 in the week.
        boolean stale = lastWeek < Math.min(samples, 5);
        // A non-positive median counts as wide, which also avoids dividing by it.
        boolean wide = median <= 0 || (p75 - p25) / median > 0.60;
        return samples >= 50 && !stale && !wide ? MarketModels.Confidence.HIGH
                : samples >= 10 && !stale && !wide ? MarketModels.Confidence.MEDIUM
                : MarketModels.Confidence.LOW;
    }

    private static Double trimmedMean(List<Double> sorted) {
        if (sorted.size() < 5) return null;
        // Trims a tenth from each end, at least one value. Sizes 5 to 19 drop one from each end,
        // 20 to 29 drop two, and fewer than five give null.
        int trim = Math.max(1, sorted.size() / 10);
        return sorted.subList(trim, sorted.size() - trim).stream().mapToDouble(Double::doubleValue).average().orElseThrow();
    }

    /** Linear interpolation between inclusive sample positions. */
    public static double quantile(List<Double> sorted, double q) {
        if (sorted.isEmpty()) throw new IllegalArgumentException("empty samples");
        // For example, in [10, 20, 30, 40] with q 0.25 the index is 0.75, so the result is 10 + 10
        // × 0.75 = 17.5.
        double index = q * (sorted.size() - 1);
        int low = (int) Math.floor(index);
        int high = (int) Math.ceil(index);
        return sorted.get(low) + (sorted.get(high) - sorted.get(low)) * (index - low);
    }
}
