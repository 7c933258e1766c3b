/* The server's special item id of a stack, and whether it names an event item. */
package dev.sydetor.special;

public record SpecialItemIdentity(String specialItemId, Kind kind) {
    public enum Kind { EVENT_ITEM, SPECIAL_ITEM }
}
