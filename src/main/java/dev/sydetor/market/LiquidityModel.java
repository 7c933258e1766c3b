/* Liquidity levels of a market key, as ProtocolV1.LiquidityDto reports them. */
package dev.sydetor.market;

public final class LiquidityModel {
    private LiquidityModel() {}

    public enum Liquidity { HIGH, MEDIUM, LOW, UNKNOWN }
}
