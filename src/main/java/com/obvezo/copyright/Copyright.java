package com.obvezo.copyright;

/**
 * Marks a class as covered by the maker's copyright.
 */
public @interface Copyright {
}
