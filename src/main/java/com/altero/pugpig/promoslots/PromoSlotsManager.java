/*
 * A process-wide registry linking configured promos to the screens showing them. Screens push
 * themselves as delegates while visible and pop themselves when gone, and the last one pushed
 * receives taps. Promos are built lazily from the config's Promo Slots array and rebuilt when that
 * array object changes. Screens ask promosWithPlacement for their slots, then filter them with
 * shouldShowPromo for dates and shouldShowFilteredPromoForDocument for documents.
 */
package com.altero.pugpig.promoslots;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the promos and the screens (delegates) that show them. The promos are the config's
 * "Promo Slots" entries, made when asked for.
 */
public class PromoSlotsManager {
    private static PromoSlotsManager sharedInstance;

    /**
     * A stack of delegates whose end is the top screen. Duplicates are allowed, and popDelegate
     * removes only the first equal entry.
     */
    private final ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();
    private ArrayList<PromoSlot> promos;
    /**
     * The config array the promos were built from, compared by identity to notice a new config.
     */
    private ArrayList promosSource;

    /**
     * Synchronized so that two threads asking at once still share one instance. The other methods
     * take no lock.
     */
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

    /** Made again when the config in use changes (a downloaded config bundle applied). */
    private ArrayList<PromoSlot> promos() {
        ArrayList source = PPConfig.sharedConfig().arrayForKey("Promo Slots");
        // The comparison is by identity. A new array from a new config triggers a rebuild, while
        // an unchanged array object keeps the existing views even if its contents changed in
        // place.
        if (promos == null || source != promosSource) {
            promosSource = source;
            promos = new ArrayList<PromoSlot>();
            for (Object properties : source) {
                promos.add(new PromoSlot(Application.context(), (Dictionary) properties));
            }
        }
        return promos;
    }

    /** Drops every promo until the config changes or the app starts again, and tells the screens showing them. */
    public void removeAllPromos() {
        // Recording the current source makes promos() treat the emptied list as up to date. The
        // promos stay gone until arrayForKey returns a different array.
        promosSource = PPConfig.sharedConfig().arrayForKey("Promo Slots");
        promos = new ArrayList<PromoSlot>();
        // Iterates a copy, because a delegate may push or pop delegates while handling the change.
        for (PromoSlotsManagerDelegate delegate : new ArrayList<PromoSlotsManagerDelegate>(delegates)) {
            delegate.promoSlotsChanged();
        }
    }

    public ArrayList<PromoSlot> promosWithPlacement(String placement) {
        ArrayList<PromoSlot> placed = new ArrayList<PromoSlot>();
        // Each call may rebuild the promo views through promos(). Placement matching is exact and
        // case-sensitive, and the argument must not be null.
        for (PromoSlot promoSlot : promos()) {
            if (placement.equals(promoSlot.placement())) {
                placed.add(promoSlot);
            }
        }
        return placed;
    }

    /** True while now is within the promo's start and end dates (either may be left out). */
    public boolean shouldShowPromo(PromoSlot promoSlot) {
        Date now = new Date();
        Date start = dateFromString(promoSlot.startDate());
        Date end = dateFromString(promoSlot.endDate());
        // The start is inclusive and the end exclusive, so a promo ending at midnight UTC stops at
        // that instant. An unreadable date counts as absent and leaves that side of the range
        // open.
        return (start == null || !now.before(start)) && (end == null || now.before(end));
    }

    /** True when the document carries one of the promo's filter keys (same keys as the storefront's group filters). */
    public boolean shouldShowFilteredPromoForDocument(PromoSlot promoSlot, Document document) {
        return PPGroupedDocumentFilter.documentMatchesFilterNames(document, promoSlot.filterKeys());
    }

    /**
     * A tap on a promo goes to the screen on top: an app command link (pugpig:) is executed,
     * any other link is opened once the screen agrees.
     */
    void promoSlotClicked(PromoSlot promoSlot) {
        // With no screen registered, a tap does nothing.
        if (delegates.isEmpty()) {
            return;
        }
        PromoSlotsManagerDelegate delegate = delegates.get(delegates.size() - 1);
        URL link = promoSlot.link();
        // Command links are never passed to promoSlotDidClickLink. For other links the top
        // screen's answer decides, and a null link still asks the screen but opens nothing.
        if (link != null && "pugpig".equals(link.getProtocol())) {
            delegate.promoSlotDidExecuteCommand(promoSlot, link);
        } else if (delegate.promoSlotDidClickLink(promoSlot, link) && link != null) {
            PPBrowserHelper.openURL(link);
        }
    }

    private static Date dateFromString(String date) {
        if (date == null) {
            return null;
        }
        // Each call builds its own formatter, since SimpleDateFormat instances are not
        // thread-safe. The Z is a literal, so only times in exactly this shape parse, and they are
        // read as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            PPLog.Log("PromoSlotsManager: unreadable promo date %s", date);
            return null;
        }
    }
}
