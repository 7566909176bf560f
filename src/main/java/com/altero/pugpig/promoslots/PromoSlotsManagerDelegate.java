/*
 * The callback contract between PromoSlotsManager and a screen that displays promos.
 */
package com.altero.pugpig.promoslots;

import java.net.URL;

/** Screen showing promo slots: told when a promo's link is clicked or its command runs, and when promos change. */
public interface PromoSlotsManagerDelegate {
    /**
     * Returning true lets the manager open the URL in a browser. The url may be null.
     */
    boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url);

    void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url);

    void promoSlotsChanged();
}
