/*
 * A tappable view for one configured promo. It keeps the entry's id, placement, link, filter keys
 * and run dates for PromoSlotsManager to query, and shows the title as a themed text view. Taps
 * are reported to the shared manager, which decides what a tap does. promoHeightForWidth lets a
 * list measure the view before laying it out.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/** One promo, shown as a view at its placement (e.g. "tocHero" above the table of contents). */
public class PromoSlot extends FrameLayout {

    private String identifier;
    private String placement;
    private URL link;
    private ArrayList<String> filterKeys;
    private String startDate;
    private String endDate;

    /**
     * Builds an empty view with no title and every field left null.
     */
    public PromoSlot(Context context) {
        super(context);
    }

    /**
     * A promo from one "Promo Slots" entry of the config: "Identifier", "Placement", "Title" (the
     * text it shows), "Link", "Filters" (filter keys) and the optional "Start Date" / "End Date".
     * A tap hands it to the screen showing it.
     */
    public PromoSlot(Context context, Dictionary properties) {
        super(context);
        identifier = (String) properties.objectForKey("Identifier");
        placement = (String) properties.objectForKey("Placement");
        // The link string goes through URLUtils and may come out null. promoSlotClicked handles
        // that by asking the screen but opening nothing.
        link = URLUtils.URLWithString((String) properties.objectForKey("Link"));
        filterKeys = (ArrayList<String>) properties.objectForKey("Filters");
        startDate = (String) properties.objectForKey("Start Date");
        endDate = (String) properties.objectForKey("End Date");

        TextView title = new TextView(context);
        title.setText((String) properties.objectForKey("Title"));
        PPTheme.currentTheme().styleTextViewWithName(title, "TableOfContents.Header");
        // Horizontal padding is 15 dp, with half of it above and below. If dpToPixels(15) gives 30
        // px, that is 30 px left and right and 15 px top and bottom.
        int padding = (int) PPTheme.dpToPixels(15);
        title.setPadding(padding, padding / 2, padding, padding / 2);
        addView(title);
        // The listener is on the whole frame, so it takes the tap, not just the text. The manager
        // is looked up through its shared instance at tap time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PromoSlotsManager.sharedInstance().promoSlotClicked(PromoSlot.this);
            }
        });
    }

    public String identifier() {
        return identifier;
    }

    public String placement() {
        return placement;
    }

    /** Where a click on the promo leads; may be null. */
    public URL link() {
        return link;
    }

    /** Filter keys ("fragment~#~term") of the documents the promo is for; null when it is for all. */
    public ArrayList<String> filterKeys() {
        return filterKeys;
    }

    /** The plist dates ("2026-01-31T00:00:00Z") between which the promo runs; null when open. */
    public String startDate() {
        return startDate;
    }

    public String endDate() {
        return endDate;
    }

    /**
     * Measures at exactly width when width is positive and at an unspecified width otherwise, with
     * the height always unspecified. The result is the height the title needs when wrapped to that
     * width, and a width of 0 gives the height of the unwrapped text. Calling measure() overwrites
     * the view's measured size until the next layout pass.
     */
    public float promoHeightForWidth(int width) {
        measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
