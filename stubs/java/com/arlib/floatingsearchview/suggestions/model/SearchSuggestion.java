// Replacement for FloatingSearchView's SearchSuggestion (com.github.arimorty:floatingsearchview is not served).
package com.arlib.floatingsearchview.suggestions.model;

public interface SearchSuggestion {
    String getBody();
}
