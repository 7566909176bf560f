package com.altero.pugpig.promoslots;

import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/** Holds the promos and the screens (delegates) that show them. */
public class PromoSlotsManager {
    private static PromoSlotsManager sharedInstance;

    private final ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();

    public static synchronized PromoSlotsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PromoSlotsManager();
        }
        return sharedInstance;
    }

    public void pushDelegate(PromoSlotsManagerDelegate delegate) {
        delegates.add(delegate);
    }

    public void popDelegate(PromoSlotsManagerDelegate delegate) {
        delegates.remove(delegate);
    }

    public void removeAllPromos() {
        throw new UnsupportedOperationException("unwritten");
    }

    public ArrayList<PromoSlot> promosWithPlacement(String placement) {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean shouldShowPromo(PromoSlot promoSlot) {
        throw new UnsupportedOperationException("unwritten");
    }

    /** True when the document carries one of the promo's filter keys (same keys as the storefront's group filters). */
    public boolean shouldShowFilteredPromoForDocument(PromoSlot promoSlot, Document document) {
        return PPGroupedDocumentFilter.documentMatchesFilterNames(document, promoSlot.filterKeys());
    }
}
