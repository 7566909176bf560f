/*
 * The contract each share service fulfils. canShare is asked first and may prepare state that
 * getIntents relies on.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/** A sharing service offered in the share sheet. */
public interface DocumentSharingDelegate {
    boolean canShare();

    /** Intents for the share sheet, each with package and component set. */
    List<Intent> getIntents();
}
