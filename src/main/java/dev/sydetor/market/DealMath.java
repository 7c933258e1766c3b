/*
 * Price arithmetic of a deal: the market value of the quantity at the reference price, the spread
 * to the asking price, the discount in percent, the resale tax and the net profit. Empty when the
 * inputs are unusable or the deal misses the minimum discount or profit.
 */
package dev.sydetor.market;

import java.util.Optional;

public final class DealMath {
    private DealMath() {}

    public record Result(double market, double spread, double discountPercent, double tax, double netProfit) {}

    public static Optional<Result> evaluate(double asking, int quantity, double perItem, double taxPercent,
                                            double minDiscountPercent, long minProfit) {
        if (!(asking > 0) || !(perItem > 0) || !Double.isFinite(asking) || !Double.isFinite(perItem) || quantity < 1) {
            return Optional.empty();
        }
        double market = perItem * quantity;
        double spread = market - asking;
        double discount = spread / market * 100.0;
        double tax = market * taxPercent / 100.0;
        double net = market - tax - asking;
        if (discount < minDiscountPercent || net < minProfit) return Optional.empty();
        return Optional.of(new Result(market, spread, discount, tax, net));
    }
}
