/*
 * The constructor registers the authority and the query-only mode with the platform's
 * recent-suggestions provider. The side that saves queries must use the same two values, or saved
 * queries will not show as suggestions.
 */
package com.ralrevio;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions. MainPhoneActivity saves each query under this authority and mode,
 * and res/xml/searchable.xml names the authority.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.ralrevio.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
