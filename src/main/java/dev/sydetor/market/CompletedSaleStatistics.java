/*
 * Summarises completed sales of one fingerprint into typical and highest prices (total and per
 * unit), a confidence and a status for each sale. calculate keeps only valid matching sales and
 * widens the time window until at least three sales fall inside it. It then classifies each sale
 * against the median unit price and derives the figures from the sales that were not excluded.
 * Outliers either drop out of the figures or force LOW confidence.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CompletedSaleStatistics {
    private static final double OUTLIER_RATIO = 3.0;

    private CompletedSaleStatistics() {}

    public static MarketModels.SaleStats calculate(String fingerprint,
            List<MarketModels.CompletedSale> sales, long now, int preferredDays) {
        // Only 30 and 90 are honoured; any other value, such as 14, falls back to 7 days.
        int preferred = preferredDays == 30 || preferredDays == 90 ? preferredDays : 7;
        // Sales with another fingerprint, a non-positive price or quantity, or a time after now
        // are dropped. fingerprint must be non-null.
        List<MarketModels.CompletedSale> matched = sales.stream()
                .filter(s -> s != null && fingerprint.equals(s.fingerprint())
                        && s.paidPrice() > 0 && s.quantity() > 0 && s.soldAt() <= now)
                .toList();
        int window = preferred;
        List<MarketModels.CompletedSale> recent = within(matched, now, window);
        // For example, with a 7-day preference and only two sales in the week, the window widens
        // to 30 days and then to 90 if still short. A 90-day preference never widens, and the
        // window actually used is reported.
        if (recent.size() < 3 && window < 30) {
            window = 30;
            recent = within(matched, now, window);
        }
        if (recent.size() < 3 && window < 90) {
            window = 90;
            recent = within(matched, now, window);
        }
        // When nothing matched, the widening above has always reached 90 days, so that is the
        // window reported.
        if (recent.isEmpty()) {
            return new MarketModels.SaleStats(null, null, 0, window,
                    MarketModels.Confidence.LOW, null, null, List.of());
        }
        List<Double> allUnits = recent.stream().map(CompletedSaleStatistics::unitPrice).sorted().toList();
        double initialMedianUnit = MarketStatistics.quantile(allUnits, 0.5);
        List<MarketModels.SaleAssessment> assessed = new ArrayList<>(recent.size());
        List<Double> reliableUnits = new ArrayList<>(recent.size());
        List<Double> reliableTotals = new ArrayList<>(recent.size());
        for (MarketModels.CompletedSale sale : recent) {
            double unit = unitPrice(sale);
            MarketModels.SaleStatus status = classify(unit, allUnits, initialMedianUnit);
            assessed.add(new MarketModels.SaleAssessment(sale, status));
            if (status != MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE) {
                reliableUnits.add(unit);
                reliableTotals.add((double) sale.paidPrice());
            }
        }
        // If every sale was excluded, the figures fall back to all sales so that they stay
        // defined. Totals fall back the same way.
        List<Double> effectiveUnits = reliableUnits.isEmpty() ? allUnits : reliableUnits.stream().sorted().toList();
        List<Double> effectiveTotals = reliableTotals.isEmpty()
                ? recent.stream().map(s -> (double) s.paidPrice()).sorted().toList()
                : reliableTotals.stream().sorted().toList();
        double typicalUnit = MarketStatistics.quantile(effectiveUnits, 0.5);
        double highestUnit = effectiveUnits.getLast();
        double typicalTotal = MarketStatistics.quantile(effectiveTotals, 0.5);
        double highestTotal = effectiveTotals.getLast();
        // Spread is the interquartile range relative to the median. For units 100, 120 and 200:
        // p25 is 110, p75 is 160 and the median is 120, so the spread is about 0.42.
        double spread = effectiveUnits.size() >= 2 && typicalUnit > 0
                ? (MarketStatistics.quantile(effectiveUnits, 0.75) - MarketStatistics.quantile(effectiveUnits, 0.25)) / typicalUnit
                : 0.0;
        int effectiveCount = effectiveUnits.size();
        // HIGH needs at least ten sales and a spread of at most 0.60, while MEDIUM needs three and
        // at most 0.75. A 90-day window always gives LOW.
        MarketModels.Confidence confidence = effectiveCount >= 10 && window <= 30 && spread <= 0.60
                ? MarketModels.Confidence.HIGH
                : effectiveCount >= 3 && window <= 30 && spread <= 0.75
                ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
        // Possible outliers stay in the figures, so their presence alone lowers confidence.
        if (assessed.stream().anyMatch(a -> a.status() == MarketModels.SaleStatus.POSSIBLE_OUTLIER)) {
            confidence = MarketModels.Confidence.LOW;
        }
        // The count reported covers all recent sales, including excluded ones.
        return new MarketModels.SaleStats(highestTotal, typicalTotal, recent.size(), window,
                confidence, highestUnit, typicalUnit, List.copyOf(assessed));
    }

    /**
     * With four or more sales, a sale is excluded only if it is more than three times off the
     * median and at least three other sales sit nearer the median. For example, in 100, 100, 110,
     * 500 the median is 105, and 500 exceeds 315 with three values in [52.5, 375), so it is
     * excluded. With two or three sales, each is compared with the median of the others and only
     * flagged. In 100 and 400, both sales get flagged.
     */
    private static MarketModels.SaleStatus classify(double unit, List<Double> allUnits, double initialMedian) {
        int n = allUnits.size();
        if (n >= 4) {
            boolean highOutlier = unit > initialMedian * OUTLIER_RATIO
                    && allUnits.stream().filter(v -> v < unit * 0.75 && v >= initialMedian / 2.0).count() >= 3;
            boolean lowOutlier = unit < initialMedian / OUTLIER_RATIO
                    && allUnits.stream().filter(v -> v > unit / 0.75 && v <= initialMedian * 2.0).count() >= 3;
            if (highOutlier || lowOutlier) return MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE;
        } else if (n > 1) {
            List<Double> others = new ArrayList<>(allUnits);
            // remove(Object) drops a single equal value, so duplicated prices keep their other
            // copies.
            others.remove(unit);
            if (!others.isEmpty()) {
                double otherMedian = MarketStatistics.quantile(others, 0.5);
                if (unit > otherMedian * OUTLIER_RATIO || unit < otherMedian / OUTLIER_RATIO) {
                    return MarketModels.SaleStatus.POSSIBLE_OUTLIER;
                }
            }
        }
        return MarketModels.SaleStatus.NORMAL;
    }

    private static double unitPrice(MarketModels.CompletedSale sale) {
        // Quantity is clamped to one, although filtered sales already have a positive quantity.
        return (double) sale.paidPrice() / Math.max(1, sale.quantity());
    }

    private static List<MarketModels.CompletedSale> within(List<MarketModels.CompletedSale> sales, long now, int days) {
        // The cutoff is inclusive and computed in long arithmetic; results are ordered oldest
        // first.
        long cutoff = now - days * 86_400_000L;
        return sales.stream().filter(s -> s.soldAt() >= cutoff)
                .sorted(Comparator.comparingLong(MarketModels.CompletedSale::soldAt))
                .toList();
    }
}
