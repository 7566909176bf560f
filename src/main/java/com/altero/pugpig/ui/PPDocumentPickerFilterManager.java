/*
 * Filters are added in order and addressed by index. The current index selects the current filter,
 * documentsForFilterIndex gives the documents for an index, and listeners register a target and a
 * method name for each control event.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A storefront control offering document filters (tab bar or drawer list). It sends control
 * event 2 when the user picks a filter.
 */
public interface PPDocumentPickerFilterManager {

    void addActionForControlEvents(Object target, String targetSelector, int controlEvents);

    void removeActionForControlEvents(Object target, String targetSelector, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);

    void addFilter(PPDocumentFilter filter);

    PPDocumentFilter currentFilter();

    int currentFilterIndex();

    void setCurrentFilterIndex(int currentFilterIndex);

    ArrayList<Document> documentsForFilterIndex(int index);

    void reset();
}
