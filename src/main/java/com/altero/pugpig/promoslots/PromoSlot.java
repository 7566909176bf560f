package com.altero.pugpig.promoslots;

import android.content.Context;
import android.widget.FrameLayout;

import java.net.URL;
import java.util.ArrayList;

/** One promo, shown as a view at its placement (e.g. "tocHero" above the table of contents). */
public class PromoSlot extends FrameLayout {

    public PromoSlot(Context context) {
        super(context);
    }

    public String identifier() {
        throw new UnsupportedOperationException("unwritten");
    }

    /** Where a click on the promo leads; may be null. */
    public URL link() {
        throw new UnsupportedOperationException("unwritten");
    }

    /** Filter keys ("fragment~#~term") of the documents the promo is for; null when it is for all. */
    public ArrayList<String> filterKeys() {
        throw new UnsupportedOperationException("unwritten");
    }

    public float promoHeightForWidth(int width) {
        throw new UnsupportedOperationException("unwritten");
    }
}
