package com.altero.pugpig.ui;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Table of contents shown as stacked cards (toc_style type "stacked"): one card per section, its
 * articles listed in it.
 */
public class StackedTableOfContentsProvider implements PPAbstractTableOfContentsProvider {

    private PPContentViewTableOfContentsInterface contentView;
    private DocumentExtendedDataSource dataSource;

    private android.widget.ScrollView view;
    private LinearLayout content;
    private boolean editMode;
    private int selectedPageNumber = -1;
    // The row of each page shown.
    private final SparseArray<View> rows = new SparseArray<>();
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
        selectedPageNumber = -1;
        sectionOrder.clear();
        reloadCards();
    }

    /**
     * In edit mode the reader moves sections up and down; rows do not open their pages.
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
        reloadCards();
    }

    @Override
    public View tableOfContentsView() {
        if (view == null) {
            view = new android.widget.ScrollView(Application.context());
            view.setBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.BackgroundColor", Color.WHITE));
            content = new LinearLayout(Application.context());
            content.setOrientation(LinearLayout.VERTICAL);
            view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            reloadCards();
        }
        return view;
    }

    /**
     * The theme's width (dp) when set, else the whole width on phones and the drawer's maximum on
     * tablets.
     */
    @Override
    public float tableOfContentsWidth() {
        float width = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1.0F);
        if (width != -1.0F) {
            width = PPTheme.dpToPixels(width);
        } else if (!PPTheme.isPhone()) {
            width = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);
        }
        return TableOfContentsHelper.getTableOfContentsWidth(width);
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

    private void reloadCards() {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        rows.clear();
        if (dataSource == null) {
            return;
        }

        PPTheme theme = PPTheme.currentTheme();
        int gap = (int) PPTheme.dpToPixels(8);
        LinkedHashMap<String, ArrayList<Integer>> sections = sections();
        for (final String section : sections.keySet()) {
            LinearLayout card = new LinearLayout(Application.context());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(theme.colorForKey("TableOfContents.Section.BackgroundColor", Color.WHITE));
            card.setElevation(PPTheme.dpToPixels(4));
            if (!section.isEmpty()) {
                card.addView(sectionHeader(section), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            for (final int pageNumber : sections.get(section)) {
                LinearLayout row = new LinearLayout(Application.context());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(2 * gap, gap, 2 * gap, gap);

                Label title = new Label(Application.context());
                title.setTag(5);
                title.setFont(theme.fontForKey("TableOfContents.Article.Font", 16));
                title.setText(dataSource.titleForPageNumber(pageNumber));
                row.addView(title);

                String summary = dataSource.summaryForPageNumber(pageNumber);
                if (summary != null && !summary.isEmpty()) {
                    Label summaryLabel = new Label(Application.context());
                    summaryLabel.setFont(theme.fontForKey("TableOfContents.Article.DisplayProperty.Font", 13));
                    summaryLabel.setTextColor(theme.colorForKey("TableOfContents.Article.DisplayProperty.TextColor", Color.GRAY));
                    summaryLabel.setMaxLines(2);
                    summaryLabel.setEllipsize(TextUtils.TruncateAt.END);
                    summaryLabel.setText(summary);
                    row.addView(summaryLabel);
                }

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rowTapped(pageNumber);
                    }
                });
                card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rows.put(pageNumber, row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(gap, gap, gap, gap);
            content.addView(card, params);
        }
        updateSelection();
    }

    private View sectionHeader(final String section) {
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
    private LinkedHashMap<String, ArrayList<Integer>> sections() {
        LinkedHashMap<String, ArrayList<Integer>> inDocumentOrder = new LinkedHashMap<>();
        for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
            String section = dataSource.sectionForPageNumber(pageNumber);
            section = section == null ? "" : section.trim();
            if (!inDocumentOrder.containsKey(section)) {
                inDocumentOrder.put(section, new ArrayList<Integer>());
            }
            inDocumentOrder.get(section).add(pageNumber);
        }
        for (String section : inDocumentOrder.keySet()) {
            if (!sectionOrder.contains(section)) {
                sectionOrder.add(section);
            }
        }
        LinkedHashMap<String, ArrayList<Integer>> sections = new LinkedHashMap<>();
        for (String section : sectionOrder) {
            if (inDocumentOrder.containsKey(section)) {
                sections.put(section, inDocumentOrder.get(section));
            }
        }
        return sections;
    }

    private void moveSection(String section, int offset) {
        int index = sectionOrder.indexOf(section);
        int newIndex = index + offset;
        if (index < 0 || newIndex < 0 || newIndex >= sectionOrder.size()) {
            return;
        }
        sectionOrder.remove(index);
        sectionOrder.add(newIndex, section);
        reloadCards();
    }

    private void rowTapped(int pageNumber) {
        if (editMode) {
            return;
        }
        selectedPageNumber = pageNumber;
        updateSelection();
        contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, dataSource));
    }

    private void updateSelection() {
        PPTheme theme = PPTheme.currentTheme();
        int background = theme.colorForKey("TableOfContents.Article.BackgroundColor", 0xFFF2F2F2);
        int selectionBackground = theme.colorForKey("TableOfContents.SelectionBackgroundColor", 0xFFD0D0D0);
        int textColor = theme.colorForKey("TableOfContents.Article.TextColor", Color.DKGRAY);
        int selectionTextColor = theme.colorForKey("TableOfContents.SelectionTextColor", textColor);
        for (int i = 0; i < rows.size(); i++) {
            boolean selected = rows.keyAt(i) == selectedPageNumber;
            View row = rows.valueAt(i);
            row.setBackgroundColor(selected ? selectionBackground : background);
            ((Label) row.findViewWithTag(5)).setTextColor(selected ? selectionTextColor : textColor);
        }
    }
}
