/*
 * Sort orders of the auction house, named as ProtocolValidator.SORT_MODES; UNKNOWN when the sort
 * control shows none that is recognised.
 */
package dev.sydetor.market;

public enum AuctionSortMode {
    CREATION_DATE,
    EXPIRATION_DATE,
    HIGHEST_PRICE,
    LOWEST_PRICE,
    UNKNOWN
}
