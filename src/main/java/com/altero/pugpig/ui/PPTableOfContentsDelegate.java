/*
 * Styles a TableOfContentsControl and adds per-article views through the delegate callbacks.
 * setupTableOfContents stores the icon style and property names, themes the section and article
 * labels and the borders, then installs itself and resets the data source so the rows are built
 * again. contentsDidAddControlsForItemType adds an icon and property labels to each new article
 * row. It tags them so that contentsWillRenderItemType can find and fill them for each page. Rows
 * of other item types are left as they are.
 */
package com.altero.pugpig.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Styles a TableOfContentsControl from the theme and the document's toc_style: where the row icons
 * go and which page properties are shown.
 */
public class PPTableOfContentsDelegate implements TableOfContentsDelegate {

    /**
     * Where the article icon goes; only Left and Right add an icon, while None and Unspecified add
     * nothing.
     */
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

    // Tags of the views added to article rows, next to the title label's 5.
    private static final int IconTag = 6;
    private static final int PropertyXTag = 7;
    private static final int PropertyYTag = 8;

    /**
     * Defaults to None, so no icon is added before setup.
     */
    private IconStyle iconStyle = IconStyle.None;
    /**
     * Both names start null, so no property labels are added before setup.
     */
    private DisplayPropertyPosition displayPropertyPosition = new DisplayPropertyPosition();

    public void setupTableOfContents(TableOfContentsControl tableOfContents, IconStyle iconStyle, DisplayPropertyPosition displayPropertyPosition) {
        this.iconStyle = iconStyle;
        this.displayPropertyPosition = displayPropertyPosition;

        PPTheme theme = PPTheme.currentTheme();
        tableOfContents.setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor", Color.WHITE));

        Label section = tableOfContents.sectionTitleLabel();
        section.setFont(theme.fontForKey("TableOfContents.Section.Font", 18));
        section.setTextColor(theme.colorForKey("TableOfContents.Section.TextColor", Color.BLACK));
        section.setMaxLines(1);

        Label article = tableOfContents.articleTitleLabel();
        article.setFont(theme.fontForKey("TableOfContents.Article.Font", 16));
        article.setTextColor(theme.colorForKey("TableOfContents.Article.TextColor", Color.DKGRAY));
        article.setMaxLines(theme.intForKey("TableOfContents.Article.NumberOfLines", 0));

        // The border width is a theme value in dp, converted to pixels and truncated to an int,
        // then used as the same inset for section and article rows.
        int border = (int) PPTheme.dpToPixels(theme.floatForKey("TableOfContents.BorderWidth", 1));
        tableOfContents.setSectionBorderDimensions(new EdgeInsets(0, 0, border, 0));
        tableOfContents.setArticleBorderDimensions(new EdgeInsets(0, 0, border, 0));

        // Set last, so the rows are made once more with the delegate's controls.
        tableOfContents.setDelegate(this);
        tableOfContents.setDataSource(tableOfContents.dataSource);
    }

    @Override
    public float contentsHeightForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, float separatorWidth) {
        return 0;
    }

    @Override
    public void contentsDidAddControlsForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, View cell) {
        if (itemType != TableOfContentsItemType.Article) {
            return;
        }
        RelativeLayout row = (RelativeLayout) cell;
        // The cast requires article cells to be RelativeLayouts holding a Label tagged 5.
        Label title = (Label) row.findViewWithTag(5);
        // The title is given an id so the icon and property labels can be positioned relative to
        // it.
        title.setId(View.generateViewId());
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();

        if (iconStyle == IconStyle.Left || iconStyle == IconStyle.Right) {
            // The icon is 48 by 48 dp with 8 dp margins on every side and is centred vertically.
            int size = (int) PPTheme.dpToPixels(48);
            int margin = (int) PPTheme.dpToPixels(8);
            ImageView icon = new ImageView(row.getContext());
            icon.setId(View.generateViewId());
            icon.setTag(IconTag);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconParams.setMargins(margin, margin, margin, margin);
            if (iconStyle == IconStyle.Left) {
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The title is laid out beside the icon so the two never overlap.
                titleParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            } else {
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                titleParams.addRule(RelativeLayout.LEFT_OF, icon.getId());
            }
            row.addView(icon, iconParams);
        }

        PPTheme theme = PPTheme.currentTheme();
        Font font = theme.fontForKey("TableOfContents.Article.DisplayProperty.Font", 13);
        int color = theme.colorForKey("TableOfContents.Article.DisplayProperty.TextColor", Color.GRAY);
        // x is shown at the end of the title's line, y under the title.
        if (displayPropertyPosition.x != null) {
            // The right padding matches the title's, so x ends where the title's text ends.
            Label x = propertyLabel(row, PropertyXTag, font, color, title.getPaddingRight());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_TOP, title.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, title.getId());
            row.addView(x, params);
        }
        if (displayPropertyPosition.y != null) {
            Label y = propertyLabel(row, PropertyYTag, font, color, title.getPaddingRight());
            // Left and bottom padding are copied from the title, so y starts at the title's text
            // indent.
            y.setPadding(title.getPaddingLeft(), 0, title.getPaddingRight(), title.getPaddingBottom());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, title.getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, title.getId());
            row.addView(y, params);
        }
    }

    @Override
    public void contentsWillRenderItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, View cell) {
        if (itemType != TableOfContentsItemType.Article) {
            return;
        }
        DocumentExtendedDataSource dataSource = tableOfContents.dataSource;

        // Null when the row was built without an icon.
        ImageView icon = (ImageView) cell.findViewWithTag(IconTag);
        if (icon != null) {
            URL url = dataSource.linkForPageNumber(pageNumber, "icon");
            // Only file URLs are decoded, synchronously, from the URL's path.
            if (url != null && "file".equals(url.getProtocol())) {
                icon.setImageBitmap(BitmapFactory.decodeFile(url.getPath()));
            }
            // An icon with no image is set to GONE.
            icon.setVisibility(icon.getDrawable() != null ? View.VISIBLE : View.GONE);
        }

        Label x = (Label) cell.findViewWithTag(PropertyXTag);
        if (x != null) {
            // The property name is read from displayPropertyPosition again at render time.
            x.setText(propertyValue(dataSource, pageNumber, displayPropertyPosition.x));
        }
        Label y = (Label) cell.findViewWithTag(PropertyYTag);
        if (y != null) {
            y.setText(propertyValue(dataSource, pageNumber, displayPropertyPosition.y));
        }
    }

    private static Label propertyLabel(RelativeLayout row, int tag, Font font, int color, int paddingRight) {
        Label label = new Label(row.getContext());
        label.setTag(tag);
        label.setFont(font);
        label.setTextColor(color);
        label.setMaxLines(1);
        label.setPadding(0, 0, paddingRight, 0);
        return label;
    }

    /**
     * The page's value of a property named in toc_style: one of the page's own fields (title,
     * author, summary, section, pagetype, date), else the first of its categories of that scheme
     * (a bare name is one of the schema.pugpig.com schemes).
     */
    private static String propertyValue(DocumentExtendedDataSource dataSource, int pageNumber, String name) {
        // name must not be null: a switch on a null String throws NullPointerException. A label
        // exists only if its name was non-null when the row was built.
        switch (name) {
            case "title":
                return dataSource.titleForPageNumber(pageNumber);
            case "author":
                return dataSource.authorForPageNumber(pageNumber);
            case "summary":
                return dataSource.summaryForPageNumber(pageNumber);
            case "section":
                return dataSource.sectionForPageNumber(pageNumber);
            case "pagetype":
                return dataSource.pageTypeForPageNumber(pageNumber);
            case "date":
                Date date = dataSource.dateForPageNumber(pageNumber);
                // Medium date format in the default locale; a missing date gives null.
                return date == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
            default:
                // A bare name such as "colour" is appended to the schema.pugpig.com prefix, while
                // a name that contains "://" is already a full scheme and is used unchanged.
                String scheme = name.contains("://") ? name : "http://schema.pugpig.com/" + name;
                ArrayList values = dataSource.propertiesForPageNumber(pageNumber, scheme);
                // Only the first value is shown, cast to String; a missing or empty list gives
                // null.
                return values == null || values.isEmpty() ? null : (String) values.get(0);
        }
    }
}
