/*
 * A fragment that builds the table-of-contents panel: it attaches itself to the content view's
 * activity, inflates its layout, styles the control, and then acts as the control's delegate to
 * size and fill each section and article cell. Article cells get author and summary labels added
 * once. Each later render picks which of title, summary and author to show, in what order and
 * font, from the entry's section category, and stacks them with relative-layout rules. An
 * article's height is measured by rendering it into a throwaway view. Selecting an item sends its
 * page to the content view as a token.
 */
package uk.co.jalletro.pugpigmobile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.TableOfContentsDelegate;
import com.altero.pugpig.ui.TableOfContentsItemType;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.StringUtils;

import java.text.SimpleDateFormat;

public class SpectatorTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, TableOfContentsDelegate {

    private View rootView;
    private PPContentViewTableOfContentsInterface contentView;
    private TableOfContentsControl tocControl;
    private DocumentExtendedDataSource dataSource;
    private Font futureBold;
    /**
     * Label width in pixels for article text, read from the same dimension that
     * tableOfContentsWidth returns; it is zero until onCreateView runs.
     */
    private Font timesTen;
    private Font timesTenIt;
    private int itemWidth;
    private boolean editMode;


    public void setEditMode(boolean aEditMode) {

    }

    public boolean editMode() {
        return editMode;
    }

    /**
     * Always stores the source, but only pushes it to the control and fills the date label once
     * onCreateView has created the control. onCreateView calls this again for a source that
     * arrived earlier.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        if (tocControl != null) {
            tocControl.setDataSource(dataSource);

            // The date label is only filled while a document is being read: its issue date in "dd
            // MMMM yyyy" form, followed by a fixed suffix.
            if (DocumentManager.sharedManager().currentlyReadingDocument() != null) {
                Label tocDate = (Label) rootView.findViewById(R.id.toc_date);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
                tocDate.setFont(new Font(Typeface.createFromAsset(Application.context().getAssets(), "TimesTen-Roman.ttf"), 14f * Utils.screenDensity()));
                tocDate.setText(sdf.format(DocumentManager.sharedManager().currentlyReadingDocument().issueDate()) + " | EST. 1828");
            }
        }
    }

    public SpectatorTableOfContents() {

    }

    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {

    }

    /**
     * Reached by name through the action registered in onCreateView. A page number of -1 or less
     * means nothing is selected. Nothing is sent without a data source, because the token is built
     * from the page number and that source.
     */
    private void contentsSelectionChanged(Object sender) {
        if (tocControl.selectedPageNumber() > -1) {
            if (dataSource() != null) {
                contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(tocControl.selectedPageNumber(), dataSource()));
            }
        }
    }

    public boolean hasEditMode() {
        return editMode();
    }

    public DocumentExtendedDataSource dataSource() {
        return this.dataSource;
    }

    /**
     * The content view must also be an Activity, or the cast fails. The commit is asynchronous, so
     * onCreateView, rootView and tocControl are not ready when this returns.
     */
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        this.contentView = contentView;

        FragmentTransaction transaction = ((Activity)this.contentView).getFragmentManager().beginTransaction();
        transaction.add(R.id.tableOfContentsContainer, this);
        transaction.commit();

        return this;
    }

    /**
     * Null until onCreateView has inflated the layout.
     */
    public View tableOfContentsView() {
        return rootView;
    }

    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    public float tableOfContentsWidth() {
        return getResources().getDimensionPixelSize(R.dimen.tableofcontents_width);
    }

    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached here because the fragment transaction adds it to the container.
        rootView = inflater.inflate(R.layout.tableofcontents, container, false);

        itemWidth = getResources().getDimensionPixelSize(R.dimen.tableofcontents_width);

        // Font sizes are scaled by screen density, so 16 becomes 32 px on a density-2 screen.
        timesTen = new Font(Typeface.createFromAsset(Application.context().getAssets(), "TimesTen-Roman.ttf"), 16f * Utils.screenDensity());
        futureBold = new Font(Typeface.createFromAsset(Application.context().getAssets(), "Futura-Bold.ttf"), 15f * Utils.screenDensity());
        timesTenIt = new Font(Typeface.createFromAsset(Application.context().getAssets(), "TimesTen-Italic.ttf"), 16.5f * Utils.screenDensity());

        tocControl = (TableOfContentsControl)rootView.findViewById(R.id.toc_control);
        tocControl.setBackgroundColor(ContextCompat.getColor(Application.context(), R.color.toc_bg));

        // Setup the look of the section title
        tocControl.sectionTitleLabel().setFont(new Font(Typeface.createFromAsset(Application.context().getAssets(), "Goudy.ttf"), 28 * Utils.screenDensity()));
        tocControl.sectionTitleLabel().setTextColor(Color.BLACK);
        tocControl.sectionTitleLabel().setBackgroundColor(Color.TRANSPARENT);
        tocControl.sectionTitleLabel().setLines(1);
        tocControl.setSectionBorderDimensions(new EdgeInsets(8, 0, 0, 0));
        tocControl.setSectionEdgeInsets(new EdgeInsets(15, 26, 0, 20));
        tocControl.setHidesUnsectionedItems(true);

        tocControl.articleTitleLabel().setTextColor(Color.BLACK);
        tocControl.articleTitleLabel().setBackgroundColor(Color.TRANSPARENT);
        tocControl.setArticleBorderDimensions(new EdgeInsets(0, 0, 1, 0));
        tocControl.setArticleEdgeInsets(new EdgeInsets(7, 26, 7, 20));
        tocControl.setHidesFirstArticleBorderInSection(true);

        // 2 is the selection-changed control event
        tocControl.addActionForControlEvents(this, "contentsSelectionChanged", 2);
        tocControl.setDelegate(this);

        // Replays setDataSource after a zero delay for a source set before the view existed, now
        // that tocControl and the date label can be found.
        if (dataSource != null) {
            Dispatch.performSelectorAfterDelay(this, "setDataSource", dataSource, 0);
        }

        return rootView;
    }

    // TableOfContentsDelegate methods

    public float contentsHeightForItemType(TableOfContentsControl aToc, TableOfContentsItemType itemType, int pagenumber, float separatorWidth) {

        // Only articles get a measured height; every other item type returns 0.
        float result = 0;

        if (itemType == TableOfContentsItemType.Article) {
            // Passing a null cell makes renderArticle measure with labels on a new, detached view,
            // so no visible cell is changed.
            result = renderArticle(null, pagenumber).height;
        }
        return result;
    }

    /**
     * Fills a cell with text for its page before it is shown. Section cells only have their title
     * upper-cased.
     */
    public void contentsWillRenderItemType(TableOfContentsControl aTableOfContents, TableOfContentsItemType itemType, int pagenumber, View cell) {
        if (itemType == TableOfContentsItemType.Section){
            renderSection(cell, pagenumber);
        }
        else
        if (itemType == TableOfContentsItemType.Article) {
            renderArticle(cell, pagenumber);
        }
    }

    /**
     * Adds the extra article labels with tags 1000 and 1001, which renderArticle later finds by
     * tag. A cell without them gets detached labels that are measured but never shown.
     */
    public void contentsDidAddControlsForItemType(TableOfContentsControl aTableOfContents, TableOfContentsItemType itemType, View cell) {
        if (itemType == TableOfContentsItemType.Article) {
            layoutArticle(cell);
        }
        else
        if (itemType == TableOfContentsItemType.Section) {
            layoutSection(cell);
        }
    }

    // Private methods

    private Size getTextViewSize(Label aLabel, float width) {
        // Measures at the given width with unbounded height, then pads by 48 dp across and 6 dp
        // down. At density 2, text measuring 200x40 px becomes 296x52.
        Size size = StringUtils.stringSizeWithLabel(aLabel.getText(), aLabel, new Size((int) Math.floor(width), Integer.MAX_VALUE));
        size.width += (48 * Utils.screenDensity());
        size.height += 6 * Utils.screenDensity();
        return size;
    }

    /**
     * entries[0] is the page number and entries[i + 1] is the text for labels[i]. Labels with null
     * or blank text are skipped, keep their previous visibility and add no height. The result is
     * itemWidth wide and as tall as the sum of the shown labels. Null arrays give a zero size.
     */
    private Size formatContentsForSection(Label[] labels, Font[] fonts, Object[] entries) {
        if (labels == null || fonts == null || entries == null) {
            return new Size(0, 0);
        }

        // Cast unboxes the Integer placed first by renderArticle.
        int pagenumber = (int) entries[0];
        Size size = new Size(itemWidth, 0);

        for (int i = 0; i < labels.length; i++) {
            int tagnumber = i + 1;
            String label = (String) entries[i + 1];
            if (label == null || label.trim().isEmpty()) {
                continue;
            }
            // Ids combine page and position, so page 12's second label gets 12002. This keeps ids
            // distinct across pages and gives BELOW rules a target.
            labels[i].setId(pagenumber * 1000 + tagnumber);
            labels[i].setVisibility(View.VISIBLE);
            labels[i].setFont(fonts[i]);
            labels[i].setWidth(itemWidth);

            Size labelSize = getTextViewSize(labels[i], itemWidth);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) labelSize.width, (int) labelSize.height);

            if (i != 0) {
                // Place below the nearest preceding label that has content
                int beginning = i - 1;
                // Walks back past labels with empty text. For i = 2 with entries[2] blank,
                // beginning drops to 0 and entries[1] is checked. If every earlier entry is blank,
                // beginning ends at -1 and no rule is added, so the label sits at the top.
                while (beginning + 1 > 0 && (entries[beginning + 1] == null || ((String) entries[beginning + 1]).trim().isEmpty())) {
                    beginning--;
                }
                if (beginning >= 0) {
                    params.addRule(RelativeLayout.BELOW, labels[beginning].getId());
                }
            }
            labels[i].setLayoutParams(params);

            size.height += labelSize.height;
        }
        return size;
    }

    private void layoutArticle(View cell) {
        // Tag 5 is the title label the control itself puts in each cell.
        Label titlelabel = (Label) cell.findViewWithTag(5);
        titlelabel.setMaxLines(3);
        titlelabel.setEllipsize(TextUtils.TruncateAt.END);
        titlelabel.setTextColor(Color.BLACK);
        titlelabel.setBackgroundColor(Color.TRANSPARENT);
        titlelabel.setFont(timesTen);

        // The insets match the article insets set on the control in onCreateView.
        Label authorlabel = new Label(Application.context());
        authorlabel.setTag(1000);
        authorlabel.setMaxLines(3);
        authorlabel.setEllipsize(TextUtils.TruncateAt.END);
        authorlabel.setTextColor(Color.BLACK);
        authorlabel.setBackgroundColor(Color.TRANSPARENT);
        authorlabel.setFont(futureBold);
        authorlabel.setEdgeInsets(new EdgeInsets(7, 26, 7, 20));
        ((ViewGroup) cell).addView(authorlabel);

        Label summarylabel = new Label(Application.context());
        summarylabel.setTag(1001);
        summarylabel.setMaxLines(6);
        summarylabel.setEllipsize(TextUtils.TruncateAt.END);
        summarylabel.setTextColor(Color.BLACK);
        summarylabel.setBackgroundColor(Color.TRANSPARENT);
        summarylabel.setFont(timesTenIt);
        summarylabel.setEdgeInsets(new EdgeInsets(7, 26, 7, 20));
        ((ViewGroup) cell).addView(summarylabel);
    }

    private void layoutSection(View cell) {
        Label section = (Label) cell.findViewWithTag(5);
        section.setMaxLines(3);
        section.setEllipsize(TextUtils.TruncateAt.END);
        section.setTextColor(Color.BLACK);
        section.setBackgroundColor(Color.TRANSPARENT);
        section.setGravity(Gravity.LEFT);
    }

    /**
     * Reads title, author, summary and section category from the entry for this page. It then
     * finds the cell's labels by tag, or makes detached ones (always the case when measuring).
     * Author and summary are hidden first, so only those the section's arrangement uses become
     * visible. The returned size is the height the control uses for this article.
     */
    private Size renderArticle(View cell, int pagenumber) {

        if (cell == null) {
            cell = new View(Application.context());
        }

        // Requires the data source to be a KGFilteredDataSource, or the cast fails.
        AtomEntry article = ((KGFilteredDataSource) dataSource).entryForPageNumber(pagenumber);
        String titleascii = article.title();
        String authorascii = article.author();
        String summaryascii = article.summary();
        String sectionascii = article.categoryWithScheme("http://schema.pugpig.com/section");

        Label titlelabel = (Label) cell.findViewWithTag(5);
        if (titlelabel == null) {
            titlelabel = new Label(Application.context());
            titlelabel.setMaxLines(3);
            titlelabel.setEllipsize(TextUtils.TruncateAt.END);
        }
        titlelabel.setText(titleascii);
        titlelabel.setTextColor(Color.BLACK);
        titlelabel.setBackgroundColor(Color.TRANSPARENT);
        titlelabel.setGravity(Gravity.LEFT);

        Label authorlabel = (Label) cell.findViewWithTag(1000);
        if (authorlabel == null) {
            authorlabel = new Label(Application.context());
            authorlabel.setMaxLines(3);
            authorlabel.setEllipsize(TextUtils.TruncateAt.END);
            authorlabel.setEdgeInsets(new EdgeInsets(7, 26, 7, 20));
        }
        authorlabel.setText(authorascii);
        authorlabel.setTextColor(Color.BLACK);
        authorlabel.setBackgroundColor(Color.TRANSPARENT);
        authorlabel.setGravity(Gravity.LEFT);
        authorlabel.setVisibility(View.GONE);

        Label summarylabel = (Label) cell.findViewWithTag(1001);
        if (summarylabel == null) {
            summarylabel = new Label(Application.context());
            summarylabel.setMaxLines(6);
            summarylabel.setEllipsize(TextUtils.TruncateAt.END);
            summarylabel.setEdgeInsets(new EdgeInsets(7, 26, 7, 20));
        }
        summarylabel.setText(summaryascii);
        summarylabel.setTextColor(Color.BLACK);
        summarylabel.setBackgroundColor(Color.TRANSPARENT);
        summarylabel.setGravity(Gravity.LEFT);
        summarylabel.setVisibility(View.GONE);

        // A "diary" article in "the week" is laid out like a columnist entry.
        boolean diary = (sectionascii.equalsIgnoreCase("the week") && titleascii.equalsIgnoreCase("diary"));

        Label[] labels = null;
        Font[] fonts = null;
        Object[] entries = null;

        // Arrangements by section: columnists and diary show title then author; features and arts
        // show title, summary, author; books and life show author then title, with life using the
        // italic title font.
        if (diary || sectionascii.equalsIgnoreCase("columnists")) {
            labels = new Label[]{titlelabel, authorlabel};
            fonts = new Font[]{timesTen, futureBold};
            entries = new Object[]{new Integer(pagenumber), titleascii, authorascii};
        } else if (sectionascii.equalsIgnoreCase("features") || sectionascii.equalsIgnoreCase("arts")) {
            labels = new Label[]{titlelabel, summarylabel, authorlabel};
            fonts = new Font[]{futureBold, timesTen, timesTenIt};
            entries = new Object[]{new Integer(pagenumber), titleascii, summaryascii, authorascii};
        } else if (sectionascii.equalsIgnoreCase("books")) {
            labels = new Label[]{authorlabel, titlelabel};
            fonts = new Font[]{futureBold, timesTen};
            entries = new Object[]{new Integer(pagenumber), authorascii, titleascii};
        } else if (sectionascii.equalsIgnoreCase("life")) {
            labels = new Label[]{authorlabel, titlelabel};
            fonts = new Font[]{futureBold, timesTenIt};
            entries = new Object[]{new Integer(pagenumber), authorascii, titleascii};
        }

        // For any other section the arrays stay null, so the article is sized 0 and its title text
        // is left with no layout changes.
        return formatContentsForSection(labels, fonts, entries);
    }

    private void renderSection(View cell, int pagenumber) {
        Label sectiontitle = (Label) cell.findViewWithTag(5);
        // Upper-cases whatever text the control already placed in the section title.
        sectiontitle.setText(sectiontitle.getText().toUpperCase());
    }
}
