/*
 * Keeps one cell view per listed document, creating and discarding cells as setDocuments changes
 * the list, and reports each step to a DocumentPickerSourceDelegate, which places and shows the
 * cells. A cell is refreshed from its document on every listing change and whenever that
 * document's observed state or progress changes. Covers are fetched lazily: renderDocuments queues
 * the covers of cells the delegate left visible, and loadNextCover downloads them one after
 * another, each completion starting the next. The delegate and context must be set before the
 * first setDocuments, because both are used without null checks.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Builds and updates one cell per document for a picker, and tells its delegate. A cell holds,
 * by Integer tag: 1 the cover container (FixedAbsoluteLayout) with 2 the cover ImageView, 3 the
 * name Label, 4 the action Button, 5 a ProgressView, 6 an ActivityIndicatorView.
 */
public class DocumentPickerSource {

    private DocumentPickerSourceDelegate delegate;
    private Context context;
    private ArrayList documents;
    /**
     * documentForView searches these values, and a document is observed exactly while it has an
     * entry here.
     */
    private final HashMap<Document, View> cells = new HashMap<Document, View>();
    /**
     * Covers are fetched one at a time, the priority document's first, and each only once.
     */
    private final ArrayList<Document> pendingCovers = new ArrayList<Document>();
    /**
     * Documents already queued for a cover; an entry is cleared only when its document leaves the
     * list, so a re-added document is queued afresh.
     */
    private final HashSet<Document> requestedCovers = new HashSet<Document>();
    /**
     * Non-null while a download is in flight, which stops loadNextCover from starting a second
     * one.
     */
    private Document loadingCover;
    /**
     * May be null, or a document with no pending cover; either way the first queued entry is
     * taken.
     */
    private Document priorityDocument;

    public Object init() {
        return this;
    }

    public void setDelegate(DocumentPickerSourceDelegate delegate) {
        this.delegate = delegate;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ArrayList documents() {
        return documents;
    }

    /**
     * Adds cells for new documents and removes those of documents no longer listed.
     */
    public void setDocuments(ArrayList documents) {
        this.documents = documents;

        // Iterates a copy of the keys because entries are removed inside the loop; a null list
        // removes every cell.
        for (Document document : new ArrayList<Document>(cells.keySet())) {
            if (documents == null || !documents.contains(document)) {
                View cell = cells.remove(document);
                document.removeObserver(this, "state");
                document.removeObserver(this, "downloadProgress");
                // Clearing both cover sets means a removed document is not fetched; a download
                // already under way still ends in showCover, which then finds no cell.
                pendingCovers.remove(document);
                requestedCovers.remove(document);
                delegate.documentPickerSourceDidRemoveDocument(this, document, cell);
            }
        }

        if (documents != null) {
            for (Object item : documents) {
                Document document = (Document) item;
                // A document that already has a cell keeps it, so a duplicate in the list gets no
                // second cell.
                if (!cells.containsKey(document)) {
                    View cell = controlsForDocument(document);
                    cells.put(document, cell);
                    document.addObserver(this, "state", 0, null);
                    document.addObserver(this, "downloadProgress", 0, null);
                    delegate.documentPickerSourceDidAddControlsForDocument(this, document, cell);
                }
            }

            // Added or removed documents move the others, so every cell is placed again.
            refreshDocuments();
        }
    }

    /**
     * Lets the delegate show or hide each cell, then fetches the covers of the cells left visible.
     */
    public void renderDocuments() {
        if (documents == null)
            return;

        for (Object item : documents) {
            Document document = (Document) item;
            View cell = cells.get(document);
            delegate.documentPickerSourceWillRenderDocument(this, document, cell);

            // Checked after the delegate call because the delegate decides visibility; a cell
            // hidden now but shown by a later render is queued then.
            if (cell.getVisibility() == View.VISIBLE && !requestedCovers.contains(document)) {
                requestedCovers.add(document);
                pendingCovers.add(document);
            }
        }

        // Starts the download chain if it is idle; if a download is running, the new entries wait
        // for it to finish.
        loadNextCover();
    }

    /**
     * Updates each cell from its document, then lets the delegate lay it out.
     */
    public void refreshDocuments() {
        if (documents == null)
            return;

        for (Object item : documents) {
            Document document = (Document) item;
            View cell = cells.get(document);
            refreshCell(document, cell);
            delegate.documentPickerSourceDidRefreshDocument(this, document, cell);
        }
    }

    /**
     * A document's state or download progress changed: its cell shows it at once.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        View cell = cells.get(object);
        if (cell != null)
            refreshCell((Document) object, cell);
    }

    private void refreshCell(Document document, View cell) {
        ((Label) cell.findViewWithTag(3)).setText(document.name());
        refreshButton((Button) cell.findViewWithTag(4), document);

        int state = document.state();
        ProgressView progressView = (ProgressView) cell.findViewWithTag(5);
        // States 3 and 4, the same states whose button reads Downloading, show the bar; the
        // progress value is set in every state.
        progressView.setVisibility((state == 3 || state == 4) ? View.VISIBLE : View.INVISIBLE);
        progressView.setProgress(document.downloadProgress());
    }

    /**
     * The document of a cell, given the cell's cover container or action button.
     */
    public Document documentForView(View view) {
        // Walks from the view up through its View ancestors, comparing each with every cell, so a
        // button or cover container inside a cell resolves to that cell's document; returns null
        // when no ancestor is a cell.
        for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
            for (Map.Entry<Document, View> entry : cells.entrySet()) {
                if (entry.getValue() == v)
                    return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Titles the button with what a tap on it does in the document's state.
     */
    public void refreshButton(Button button, Document document) {
        String title;
        // Any state other than 5, 1, 3 or 4 gets the Download title.
        switch (document.state()) {
            case 5:
                title = StringUtils.getLocalizedString("pugpig_button_read", "Read");
                break;
            case 1:
                title = StringUtils.getLocalizedString("pugpig_button_update", "Update");
                break;
            case 3:
            case 4:
                title = StringUtils.getLocalizedString("pugpig_button_downloading", "Downloading");
                break;
            default:
                title = StringUtils.getLocalizedString("pugpig_button_download", "Download");
                break;
        }
        button.setText(title);
    }

    public void setPriorityDocument(Document document) {
        priorityDocument = document;
    }

    private View controlsForDocument(Document document) {
        // No layout params are set here, so each child gets FixedAbsoluteLayout's default
        // WRAP_CONTENT params at origin 0,0.
        FixedAbsoluteLayout cell = new FixedAbsoluteLayout(context);

        FixedAbsoluteLayout coverContainer = new FixedAbsoluteLayout(context);
        coverContainer.setTag(1);
        coverContainer.setClickable(true);
        cell.addView(coverContainer);

        ImageView coverView = new ImageView(context);
        coverView.setTag(2);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverContainer.addView(coverView);

        ProgressView progressView = new ProgressView(context);
        progressView.setTag(5);
        coverContainer.addView(progressView);

        ActivityIndicatorView activityIndicatorView = new ActivityIndicatorView(context);
        activityIndicatorView.setTag(6);
        coverContainer.addView(activityIndicatorView);

        Label nameLabel = new Label(context);
        nameLabel.setTag(3);
        nameLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        nameLabel.setMaxLines(1);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(nameLabel);

        Button button = new Button(context);
        button.setTag(4);
        cell.addView(button);

        return cell;
    }

    private void loadNextCover() {
        if (loadingCover != null || pendingCovers.isEmpty())
            return;

        // The priority document jumps the queue: with A, B and C pending and C as priority, C is
        // fetched first, then A, then B.
        final Document document = pendingCovers.contains(priorityDocument) ? priorityDocument : pendingCovers.get(0);
        pendingCovers.remove(document);

        final URL coverURL = document.coverImageURL();
        if (coverURL == null) {
            // A document without a cover URL only loses its spinner, and the next cover starts at
            // once; a run of such documents recurses once per document.
            showCover(document, null);
            loadNextCover();
            return;
        }

        loadingCover = document;
        new AsynchronousDownloader().initWithRequest(new URLRequest(coverURL), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception e) {
                // A failed download is logged and still goes through showCover with whatever data
                // arrived, so the spinner is hidden and the chain goes on.
                if (e != null)
                    PPLog.Log("DocumentPickerSource: cover %s: %s", coverURL, e);
                loadingCover = null;
                showCover(document, data);
                loadNextCover();
            }
        });
    }

    /**
     * Shows the cover in the document's cell, if it still has one; the spinner goes either way.
     */
    private void showCover(Document document, byte[] data) {
        View cell = cells.get(document);
        // The document may have left the list while its cover was loading.
        if (cell == null)
            return;

        ((ImageView) cell.findViewWithTag(2)).setImageBitmap(BitmapUtils.decodeByteArray(data));
        cell.findViewWithTag(6).setVisibility(View.GONE);
    }
}
