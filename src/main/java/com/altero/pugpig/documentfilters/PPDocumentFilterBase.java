/*
 * Gives every filter a toString equal to its displayName, computed on each call.
 */
package com.altero.pugpig.documentfilters;

/**
 * Base of the filters. Lists (PPFiltersMenu's adapter) print a filter by toString(), so that is
 * its display name.
 */
public abstract class PPDocumentFilterBase implements PPDocumentFilter {

    @Override
    public String toString() {
        return displayName();
    }
}
