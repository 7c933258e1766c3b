/* Value-relevant additions found on a special item compared with its canonical record. */
package dev.sydetor.special;

public enum ValueModifier { ADDED_SOUL_BOUND, ADDED_MENDING, ADDED_ENCHANTMENT }
