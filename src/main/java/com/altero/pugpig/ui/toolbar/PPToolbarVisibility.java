/*
 * New values go after Always, and values are compared as constants, since config may give the
 * ordinal.
 */
package com.altero.pugpig.ui.toolbar;

/**
 * When the reader's toolbar shows: Auto hides it while reading and shows it on a tap or at the top
 * of a page, AutoTop shows it whenever the page is at its top, Always keeps it shown. Config gives
 * it by name or by ordinal, so the order is fixed.
 */
public enum PPToolbarVisibility {
    Auto,
    AutoTop,
    Always
}
