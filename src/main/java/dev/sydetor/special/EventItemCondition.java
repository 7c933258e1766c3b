/* Condition of an event item against its canonical definition. */
package dev.sydetor.special;

public enum EventItemCondition { CLEAN, UNCLEAN, BUGGED, UNKNOWN, UNKNOWN_VARIANT }
