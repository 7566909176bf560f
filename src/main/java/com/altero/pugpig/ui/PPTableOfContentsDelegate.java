package com.altero.pugpig.ui;

/**
 * Styles a TableOfContentsControl from the theme and the document's toc_style: where the row icons
 * go and which page properties are shown.
 */
public class PPTableOfContentsDelegate {

    public enum IconStyle {
        Unspecified,
        None,
        Left,
        Right
    }

    /**
     * Names of the page properties shown (displaypropertyx, displaypropertyy); null when unset.
     */
    public static class DisplayPropertyPosition {
        protected String x;
        protected String y;

        public void setX(String x) {
            this.x = x;
        }

        public void setY(String y) {
            this.y = y;
        }
    }

    public void setupTableOfContents(TableOfContentsControl tableOfContents, IconStyle iconStyle, DisplayPropertyPosition displayPropertyPosition) {
        throw new UnsupportedOperationException("unwritten");
    }
}
