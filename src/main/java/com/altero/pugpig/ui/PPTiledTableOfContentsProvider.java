/*
 * Builds a scrolling grid of page tiles grouped under section headers and keeps the tile of the
 * selected page highlighted. The scroll view is made lazily by tableOfContentsView. Every later
 * change, whether a new data source, an edit-mode switch or a section move, rebuilds all tiles
 * through reloadTiles, which does nothing until that view exists. sections() groups pages by
 * trimmed section name and orders the groups by sectionOrder, which the arrow buttons shown in
 * edit mode rearrange. Outside edit mode, tapping a tile selects it and tells the content view to
 * show its page.
 */
package com.altero.pugpig.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Table of contents shown as tiles (toc_style type "tiled").
 */
public class PPTiledTableOfContentsProvider implements PPAbstractTableOfContentsProvider {

    protected PPContentViewTableOfContentsInterface contentView;
    protected DocumentExtendedDataSource dataSource;

    private android.widget.ScrollView view;
    protected LinearLayout content;
    private boolean editMode;
    /**
     * -1 means no tile is selected; page numbers start at 0.
     */
    private int selectedPageNumber = -1;
    // The tile (or other entry) of each page shown.
    protected final SparseArray<View> tiles = new SparseArray<>();
    // Sections in the order the reader put them in edit mode; sections not in it follow in document order.
    private final ArrayList<String> sectionOrder = new ArrayList<>();

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        this.contentView = contentView;
        return this;
    }

    @Override
    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        // A new document resets the selection and the reader's section order, because both refer
        // to the old document's pages.
        selectedPageNumber = -1;
        sectionOrder.clear();
        reloadTiles();
    }

    /**
     * In edit mode the reader moves sections up and down; tiles do not open their pages.
     */
    @Override
    public boolean hasEditMode() {
        return true;
    }

    @Override
    public boolean editMode() {
        return editMode;
    }

    @Override
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebuilding makes the section headers gain or lose their move buttons.
        reloadTiles();
    }

    @Override
    public View tableOfContentsView() {
        // Built once, with the application context; reloadTiles fills it at once if a data source
        // is already set.
        if (view == null) {
            view = new android.widget.ScrollView(Application.context());
            view.setBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.BackgroundColor", Color.WHITE));
            content = new LinearLayout(Application.context());
            content.setOrientation(LinearLayout.VERTICAL);
            view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            reloadTiles();
        }
        return view;
    }

    /**
     * Tiles want room: the drawer takes the whole width.
     */
    @Override
    public float tableOfContentsWidth() {
        return TableOfContentsHelper.getTableOfContentsWidth(-1.0F);
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken) {
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, dataSource);
        // A missing token or an unknown page keeps the current selection.
        if (pageNumber > -1) {
            selectedPageNumber = pageNumber;
            updateSelection();
        }
    }

    protected void reloadTiles() {
        // Until tableOfContentsView has made content there is nothing to fill; that first call
        // reloads.
        if (content == null) {
            return;
        }
        content.removeAllViews();
        tiles.clear();
        if (dataSource == null) {
            return;
        }

        PPTheme theme = PPTheme.currentTheme();
        // Two tiles per row on phones and three otherwise. Each row's weightSum equals columns and
        // each tile has weight 1, so tiles split the row evenly and a short last row leaves empty
        // space.
        int columns = PPTheme.isPhone() ? 2 : 3;
        int gap = (int) PPTheme.dpToPixels(8);
        LinkedHashMap<String, ArrayList<Integer>> sections = sections();
        for (final String section : sections.keySet()) {
            // The "" group of unsectioned pages gets no header.
            if (!section.isEmpty()) {
                content.addView(sectionHeader(section), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // row is reset for each section, so every section starts on a new row.
            LinearLayout row = null;
            for (final int pageNumber : sections.get(section)) {
                // A new row starts when the current one is full: with 3 columns and 7 pages, the
                // rows hold 3, 3 and 1 tiles.
                if (row == null || row.getChildCount() == columns) {
                    row = new LinearLayout(Application.context());
                    // Half-gap row padding plus half-gap tile margins give a full gap between
                    // neighbouring tiles and at the edges.
                    row.setPadding(gap / 2, gap / 2, gap / 2, gap / 2);
                    row.setWeightSum(columns);
                    content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                LinearLayout tile = new LinearLayout(Application.context());
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setPadding(gap, gap, gap, gap);

                ImageView icon = new ImageView(Application.context());
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                URL url = dataSource.linkForPageNumber(pageNumber, "icon");
                if (url != null && "file".equals(url.getProtocol())) {
                    icon.setImageBitmap(BitmapFactory.decodeFile(url.getPath()));
                }
                // A tile whose icon could not be loaded gets no image view, only the title.
                if (icon.getDrawable() != null) {
                    tile.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) PPTheme.dpToPixels(90)));
                }

                Label title = new Label(Application.context());
                // Tag 5 marks the title so updateSelection can find it and recolour it.
                title.setTag(5);
                title.setFont(theme.fontForKey("TableOfContents.Article.Font", 14));
                title.setMaxLines(3);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setText(dataSource.titleForPageNumber(pageNumber));
                tile.addView(title);

                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tileTapped(pageNumber);
                    }
                });
                // Zero width with weight 1 takes an equal share of the row; the height is fixed at
                // 150 dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) PPTheme.dpToPixels(150), 1);
                params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
                row.addView(tile, params);
                // Keyed by page number, which updateSelection compares with selectedPageNumber.
                tiles.put(pageNumber, tile);
            }
        }
        updateSelection();
    }

    protected View sectionHeader(final String section) {
        PPTheme theme = PPTheme.currentTheme();
        LinearLayout header = new LinearLayout(Application.context());
        header.setBackgroundColor(theme.colorForKey("TableOfContents.Section.BackgroundColor", Color.TRANSPARENT));
        int padding = (int) PPTheme.dpToPixels(12);
        header.setPadding(padding, padding, padding, 0);

        Label title = new Label(Application.context());
        title.setFont(theme.fontForKey("TableOfContents.Section.Font", 18));
        title.setTextColor(theme.colorForKey("TableOfContents.Section.TextColor", Color.BLACK));
        title.setMaxLines(1);
        title.setText(section);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (editMode) {
            // The up and down triangles move the section one place earlier or later in
            // sectionOrder.
            header.addView(moveButton(section, "\u25B2", -1));
            header.addView(moveButton(section, "\u25BC", 1));
        }
        return header;
    }

    private View moveButton(final String section, String text, final int offset) {
        Label button = new Label(Application.context());
        int padding = (int) PPTheme.dpToPixels(8);
        button.setPadding(padding, 0, padding, 0);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSection(section, offset);
            }
        });
        return button;
    }

    /**
     * The pages of each section (unsectioned pages under ""), sections in the reader's order.
     */
    protected LinkedHashMap<String, ArrayList<Integer>> sections() {
        LinkedHashMap<String, ArrayList<Integer>> inDocumentOrder = new LinkedHashMap<>();
        for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
            String section = dataSource.sectionForPageNumber(pageNumber);
            // A null section becomes "", and trimming merges names that differ only in surrounding
            // spaces.
            section = section == null ? "" : section.trim();
            if (!inDocumentOrder.containsKey(section)) {
                inDocumentOrder.put(section, new ArrayList<Integer>());
            }
            inDocumentOrder.get(section).add(pageNumber);
        }
        // Sections not seen before are appended in document order, so earlier moves by the reader
        // are kept across rebuilds.
        for (String section : inDocumentOrder.keySet()) {
            if (!sectionOrder.contains(section)) {
                sectionOrder.add(section);
            }
        }
        LinkedHashMap<String, ArrayList<Integer>> sections = new LinkedHashMap<>();
        for (String section : sectionOrder) {
            // Sections in sectionOrder that the document no longer has are skipped.
            if (inDocumentOrder.containsKey(section)) {
                sections.put(section, inDocumentOrder.get(section));
            }
        }
        return sections;
    }

    private void moveSection(String section, int offset) {
        int index = sectionOrder.indexOf(section);
        int newIndex = index + offset;
        // Moves past either end, or of unknown sections, are ignored: in [A, B, C], moving C by +1
        // gives index 3, so nothing happens.
        if (index < 0 || newIndex < 0 || newIndex >= sectionOrder.size()) {
            return;
        }
        // Removal and then insertion at newIndex: moving B by -1 in [A, B, C] gives [B, A, C].
        sectionOrder.remove(index);
        sectionOrder.add(newIndex, section);
        reloadTiles();
    }

    protected void tileTapped(int pageNumber) {
        // Edit mode ignores taps, so no page opens while sections are being rearranged.
        if (editMode) {
            return;
        }
        selectedPageNumber = pageNumber;
        updateSelection();
        // The page number is turned into the unique page token that the content view selects by.
        contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, dataSource));
    }

    protected void updateSelection() {
        PPTheme theme = PPTheme.currentTheme();
        // Theme colours with fixed fallbacks; the selection text colour falls back to the normal
        // text colour.
        int background = theme.colorForKey("TableOfContents.Article.BackgroundColor", 0xFFF2F2F2);
        int selectionBackground = theme.colorForKey("TableOfContents.SelectionBackgroundColor", 0xFFD0D0D0);
        int textColor = theme.colorForKey("TableOfContents.Article.TextColor", Color.DKGRAY);
        int selectionTextColor = theme.colorForKey("TableOfContents.SelectionTextColor", textColor);
        for (int i = 0; i < tiles.size(); i++) {
            // Only the tile of selectedPageNumber is highlighted; when it is -1, none is.
            boolean selected = tiles.keyAt(i) == selectedPageNumber;
            View tile = tiles.valueAt(i);
            tile.setBackgroundColor(selected ? selectionBackground : background);
            ((Label) tile.findViewWithTag(5)).setTextColor(selected ? selectionTextColor : textColor);
        }
    }
}
