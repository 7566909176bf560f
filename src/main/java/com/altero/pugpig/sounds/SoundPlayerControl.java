/*
 * Shows a list of audio tracks gathered from the Atom entries behind a paged document and plays
 * them with a MediaPlayer, with previous, play/pause and next buttons above the list.
 * refreshTracklist walks the pages of the attached control's data source. It turns each enclosure
 * link with an audio MIME type into a Dictionary in tracklist, which the inner adapter reads to
 * build one row per track. Selecting a track goes through setTrackNumber, which resets the player,
 * checks the URL asynchronously and prepares it. The player's prepared, completion and error
 * listeners then drive the playing flag, error marks and auto-advance. The control observes the
 * attached control's pageNumber to highlight the visible page's tracks, and reports changes of
 * playing to its own observers.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class SoundPlayerControl extends RelativeLayout implements Observable {

    /**
     * Asked once per page during refreshTracklist; a false answer stores locked=true on every
     * track of that page, so its row shows the lock image and setTrackNumber selects it without
     * loading any audio.
     */
    public interface TrackPermissionsProvider {
        boolean canPlayTrackForPageNumber(int pageNumber);
    }

    /**
     * Adapter over the outer control's tracklist; each row is rebuilt from the titleLabel and
     * artistLabel templates and the outer colour settings on every getView call.
     */
    class TracklistAdapter extends BaseAdapter {

        private final SoundPlayerControl playerControl;

        public TracklistAdapter(SoundPlayerControl playerControl) {
            this.playerControl = playerControl;
        }

        /**
         * Row height is both label heights plus 12 px of padding (three gaps of 4), but never
         * below minRowHeight; e.g. labels of 20 and 16 give 48, and with minRowHeight 44 the row
         * stays 48, while with 60 it becomes 60.
         */
        private int computeCellHeight() {
            int titleHeight = computeLabelHeight(titleLabel);
            int artistHeight = computeLabelHeight(artistLabel);
            int contentHeight = titleHeight + artistHeight + 3 * 4; // Padding between the labels and around the border
            return Math.max(minRowHeight, contentHeight);
        }

        /**
         * Height is the line height times the line count, plus the font's extra space above the
         * ascent and below the descent. Before Jelly Bean getMaxLines is not read and one line is
         * assumed, and a count of 0 is also treated as one line.
         */
        private int computeLabelHeight(Label label) {
            int maxLines = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? label.getMaxLines() : 0;
            if (maxLines == 0) maxLines = 1;
            Paint.FontMetricsInt metrics = label.getPaint().getFontMetricsInt();
            return (int)Math.ceil(metrics.ascent - metrics.top + metrics.bottom - metrics.descent + label.getLineHeight() * maxLines);
        }

        @Override
        public int getCount() {
            return  playerControl.tracklist.size();
        }

        @Override
        public Object getItem(int position) {
            return playerControl.tracklist.get(position);
        }

        /**
         * Ids are plain positions, so they only stay stable while tracklist is not rebuilt.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * convertView is not reused: a fresh cell and fresh child views are built for every call,
         * so each redraw picks up the current colours, thumbnails and playing state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cellHeight = computeCellHeight();
            RelativeLayout cell = new RelativeLayout(parent.getContext());
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));

            Dictionary dict = playerControl.tracklist.get(position);

            // Unboxes the stored Integer to compare with the attached control's current page; the
            // row is "active" when its track belongs to the page on screen.
            boolean isPlayingPage = (Integer)dict.objectForKey("pageNumber") == attachedControl.pageNumber();

            boolean isSelection = position == trackNumber;

            // Background priority: the selected row uses selectedBackgroundColor if set, otherwise
            // the plain background; the active-page colour applies only to rows that are not
            // selected.
            int backgroundColor = SoundPlayerControl.this.backgroundColor;
            if (isSelection) {
                if (SoundPlayerControl.isValidColor(selectedBackgroundColor)) {
                    backgroundColor = selectedBackgroundColor;
                }
            } else {
                if (isPlayingPage) {
                    if (SoundPlayerControl.isValidColor(activePageBackgroundColor)) {
                        backgroundColor = activePageBackgroundColor;
                    }
                }
            }
            cell.setBackgroundColor(backgroundColor);
            int leftAdjustment = 0;
            // Thumbnails are drawn only if at least one track has an icon (hasThumbnails) and the
            // caller has not turned them off; then every row gets the square slot, even rows whose
            // icon is still loading.
            if (hasThumbnails && showThumbnails) {
                // Make square thumbnail.
                ImageView thumbnail = new ImageView(getContext());
                // imageForTrack may return null while a download is pending; the row is drawn
                // again once the bitmap arrives.
                thumbnail.setImageBitmap(imageForTrack(dict));
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                RelativeLayout.LayoutParams params = null;
                thumbnail.setTag(thumbImageTag);
                params = new RelativeLayout.LayoutParams(cellHeight, cellHeight);
                params.setMargins(0, 0, 0, 0);
                cell.addView(thumbnail, params);
                // Text is pushed right by the thumbnail width plus a sixth of it; for a 48 px row
                // that is 48 + 8 = 56.
                leftAdjustment = cellHeight + (int)(cellHeight / 6.0F);
            }
            int cellPadding = 0;
            int leftMargin = leftAdjustment + cellPadding;

            int titleHeight = computeLabelHeight(titleLabel);
            int artistHeight = computeLabelHeight(artistLabel);

            // The height left over after both labels is split into three equal gaps (above the
            // title, between, below the artist); e.g. 48 - (20 + 16) = 12 gives 4 px each.
            int totalVerticalPadding = cellHeight - (titleHeight + artistHeight);
            int verticalPadding = totalVerticalPadding / 3;

            Label titleView = createLabelFromTemplate(titleLabel);
            titleView.setTag(titleLabelTag);
            titleView.setText((String)dict.objectForKey("title"));
            if (isPlayingPage) {
                if (SoundPlayerControl.isValidColor(activePageTextColor)) {
                    titleView.setTextColor(activePageTextColor);
                }
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
            params.setMargins(leftMargin, verticalPadding, leftMargin + cellPadding, 0);
            cell.addView(titleView, params);

            Label artistView = createLabelFromTemplate(artistLabel);
            artistView.setTag(artistLabelTag);
            artistView.setText((String)dict.objectForKey("artist"));
            if (isPlayingPage) {
                if (SoundPlayerControl.isValidColor(activePageTextColor)) {
                    artistView.setTextColor(activePageTextColor);
                }
            }
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, artistHeight);
            // The artist label is pinned to the bottom, with a bottom margin of the gap plus an
            // eighth of its height; for a 16 px label and 4 px gap that is 4 + 2 = 6.
            params.setMargins(leftMargin, 0, leftMargin + cellPadding, verticalPadding + (artistHeight / 8));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cell.addView(artistView, params);

            // The "locked" key is set for every track by refreshTracklist, so this cast never sees
            // a missing value for rows built there.
            boolean isTrackLocked = (Boolean)dict.objectForKey("locked");
            String trackError = (String)dict.objectForKey("error");
            // With no animation frames, only locked tracks get a status image; an error mark alone
            // is not shown then.
            if (playbackImages != null || isTrackLocked) {
                // The status image is half the row height, centred vertically and inset from the
                // right by half its size; for a 48 px row: 24 px square, 12 px from top and right.
                int playbackImageDim = cellHeight / 2;

                ImageView playbackImage = new ImageView(getContext());
                playbackImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                playbackImage.setTag(playbackImageTag);
                params = new RelativeLayout.LayoutParams(playbackImageDim, playbackImageDim);
                int topMargin = (cellHeight - playbackImageDim) / 2;
                int rightMargin = playbackImageDim / 2;
                params.setMargins(0, topMargin, rightMargin, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                cell.addView(playbackImage, params);

                // An error mark wins over the lock, and both win over the playing animation.
                if (trackError != null) {
                    playbackImage.setImageResource(R.drawable.error);
                } else if (isTrackLocked) {
                    playbackImage.setImageResource(R.drawable.locked);
                } else {
                    // The animation view exists on every playable row but is visible only for the
                    // selected track while playing, so toggling playing only needs a redraw.
                    playbackImage.setVisibility(playing && position == trackNumber ? VISIBLE : INVISIBLE);

                    final AnimationDrawable animation = new AnimationDrawable();
                    animation.setOneShot(false);
                    // The colour's alpha goes to the drawable's alpha, while its RGB, made opaque,
                    // tints the frames with SRC_ATOP so only the non-transparent pixels change
                    // colour.
                    if (playingAnimationColor != NOCOLOR) {
                        animation.setAlpha(Color.alpha(playingAnimationColor));
                        animation.setColorFilter(Color.argb(255, Color.red(playingAnimationColor),
                                Color.green(playingAnimationColor), Color.blue(playingAnimationColor)),
                                PorterDuff.Mode.SRC_ATOP);
                    }

                    for (Bitmap bitmap : playbackImages) {
                        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources() , bitmap);
                        // Each frame lasts 33 ms, roughly 30 frames a second; the fourteen default
                        // frames loop about every 462 ms.
                        animation.addFrame(drawable , 33);
                    }
                    setBackgroundForApi(playbackImage, animation);

                    // Starting is posted to the control's message queue, so it runs after getView
                    // has returned the cell rather than while it is still being built.
                    SoundPlayerControl.this.post(new Runnable() {

                        public void run() {
                            animation.start();
                        }
                    });
                }
            }

            return cell;
        }

    }

    /**
     * Tag values set on the buttons and on the views inside each row so they can be told apart;
     * playButtonTag also serves as the play button's view id, which the RelativeLayout rules for
     * the other buttons and the list refer to.
     */
    public static final int nextButtonTag = 7;
    public static final int playButtonTag = 6;
    public static final int prevButtonTag = 5;
    public static final int playbackImageTag = 4;
    public static final int thumbImageTag = 3;
    public static final int artistLabelTag = 2;
    public static final int titleLabelTag = 1;
    public static final int timerLabelTag = 8;
    public static final int scrubberTag = 9;

    /**
     * Sentinel meaning "no colour chosen"; isValidColor and the tint checks compare against it, so
     * a colour equal to this value can never be applied.
     */
    private static final int NOCOLOR = 0x010101;

    /**
     * Lazily filled by screenDensity(); 0 means not read yet.
     */
    private static float screenDensity;

    protected int backgroundColor = Color.WHITE;
    protected int selectedBackgroundColor = NOCOLOR;
    protected int activePageTextColor = NOCOLOR;
    protected int activePageBackgroundColor = Color.argb(255, 248, 237, 196);

    protected int playingAnimationColor = NOCOLOR;
    protected int iconColor = NOCOLOR;
    /**
     * Defaults to 0, in which case rows are sized by their labels alone.
     */
    protected int minRowHeight;

    protected boolean shouldAutoPlayNextTrack;
    protected String currentTrackTitle;
    protected Bitmap[] playbackImages;
    protected boolean playing;
    protected boolean showThumbnails;
    /**
     * Index into tracklist of the selected track, or -1 when none is selected, as after
     * initControl.
     */
    protected int trackNumber;

    private PagedDocControl attachedControl;
    private boolean hasThumbnails;
    protected Label titleLabel;
    protected Label artistLabel;
    private Label timerLabel;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private SeekBar scrubber;
    private ListView trackListView;
    /**
     * True only between onPrepared and the next setTrackNumber; toggleCurrentTrackPlayback pauses
     * or resumes only when it is set, and reloads the track otherwise.
     */
    private boolean mediaPlayerReady;
    private MediaPlayer mediaPlayer;
    /**
     * Decoded thumbnails keyed by icon URL string; created on first use in imageForTrack.
     */
    private Dictionary thumbnailCache;
    private TrackPermissionsProvider permissionsProvider;
    private boolean showMediaButtons = true;
    /**
     * Reflective handle to the data source's public entryForPageNumber(int), valid only for
     * cachedReflectionDataSource; supportsEntryForPageNumber refreshes both together.
     */
    private Method cachedEntryForPageNumber = null;
    private DocumentDataSource cachedReflectionDataSource = null;
    /**
     * One Dictionary per track with keys title, artist, icon, href (URLs), pageNumber, trackNumber
     * (its own index here), locked and, after a failure, error.
     */
    private final ArrayList<Dictionary> tracklist = new ArrayList<Dictionary>();
    private final ObservationManager om = new ObservationManager(this);
    /**
     * URL strings whose background load has been started; entries are never removed, so each URL
     * is fetched at most once by this control.
     */
    private final HashSet<String> pendingThumbnails = new HashSet<String>();
    /**
     * Incremented on every track load; an async URL check whose captured value no longer matches
     * has been overtaken by a newer selection and does nothing.
     */
    private int trackLoadGeneration;

    public SoundPlayerControl(Context context) {
        super(context);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    public SoundPlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    /**
     * Removes the error mark from the selected track; getItemAtPosition yields null for a negative
     * position, so with no selection nothing happens.
     */
    private void clearError() {
        Dictionary dict = (Dictionary)trackListView.getItemAtPosition(trackNumber);
        if (dict != null) {
            dict.removeObjectForKey("error");
        }
    }

    /**
     * Copies the template's look onto a new Label so each row gets its own view; shadow and line
     * count are read only from Jelly Bean on, and earlier versions fall back to one line.
     */
    private Label createLabelFromTemplate(Label template) {
        Label templateLabel = new Label(getContext());
        templateLabel.setFont(template.getFont());
        templateLabel.setTextColor(template.getTextColors());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            templateLabel.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
            templateLabel.setMaxLines(template.getMaxLines());
        } else {
            templateLabel.setMaxLines(1);
        }
        templateLabel.setEllipsize(template.getEllipsize());
        templateLabel.setRotation(template.getRotation());
        templateLabel.setGravity(template.getGravity());
        templateLabel.setEdgeInsets(template.getEdgeInsets());
        return templateLabel;
    }

    /**
     * Play is centred with 32 dp side margins and 8 dp below; previous and next sit on either side
     * of it through LEFT_OF/RIGHT_OF its id. All three start disabled until updateButtons sees
     * tracks.
     */
    private void createMediaPlayerView() {
        prevButton = new ImageButton(getContext());
        prevButton.setTag(prevButtonTag);
        prevButton.setImageResource(android.R.drawable.ic_media_previous);
        setBackgroundForApi(prevButton, null);
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                prevButtonClick();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, playButtonTag);
        addView(prevButton, params);

        playButton = new ImageButton(getContext());
        playButton.setId(playButtonTag);
        playButton.setTag(playButtonTag);
        playButton.setEnabled(false);
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        setBackgroundForApi(playButton, null);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playButtonClick();
            }
        });

        int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(buttonMargin, 0, buttonMargin, verticalMargin);
        addView(playButton, params);

        nextButton = new ImageButton(getContext());
        nextButton.setTag(nextButtonTag);
        nextButton.setImageResource(android.R.drawable.ic_media_next);
        setBackgroundForApi(nextButton, null);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                nextButtonClick();
            }
        });

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, playButtonTag);
        addView(nextButton, params);
    }

    /**
     * Calls the method found by supportsEntryForPageNumber, which must have been run for this same
     * data source first; with no cached method, or if the call throws an access or target
     * exception, the result is null.
     */
    private AtomEntry entryForPageNumber(DocumentDataSource ds, int pageNumber) {
        AtomEntry entry = null;
        try {
            if (cachedEntryForPageNumber != null) {
                entry = (AtomEntry)cachedEntryForPageNumber.invoke(ds, pageNumber);
            }
        }
        catch (IllegalAccessException e) {}
        catch (java.lang.reflect.InvocationTargetException e) {}
        return entry;
    }

    /**
     * Calls AtomEntry's declared "feed" method reflectively, forcing access; any lookup or call
     * failure yields null.
     */
    private AtomFeed feedForAtomEntry(AtomEntry atomEntry) {
        AtomFeed feed = null;
        try {
            Method m = AtomEntry.class.getDeclaredMethod("feed");
            m.setAccessible(true);
            feed = (AtomFeed)m.invoke(atomEntry);
        }
        catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (java.lang.reflect.InvocationTargetException e) {}
        return feed;
    }

    /**
     * Marks the selected track with the message, stops the playing state and redraws so the error
     * image appears, then lets auto-advance move on. Returning true tells MediaPlayer the error
     * was handled, so its completion listener is not also called.
     */
    private boolean handleError(String message) {
        Dictionary dict = (Dictionary)trackListView.getItemAtPosition(trackNumber);
        if (dict != null) {
            dict.setObject(message, "error");
        }
        setPlaying(false);
        redrawTracklist();

        playbackDidFinish();

        return true;
    }

    /**
     * Lookup order: the in-memory cache, then the bytes in the current document's cache; if
     * neither has the image a background load is started and null is returned. Tracks without an
     * icon also give null.
     */
    private Bitmap imageForTrack(Dictionary track) {
        if (thumbnailCache == null) {
            thumbnailCache = new Dictionary();
        }
        Bitmap image = null;

        URL thumbnailURL = (URL)track.objectForKey("icon");
        if (thumbnailURL != null) {
            image = (Bitmap)thumbnailCache.objectForKey(thumbnailURL.toString());
            if (image == null) {
                byte[] imageData = DocumentManager.sharedManager().currentlyReadingDocument().cache().dataForURL(thumbnailURL);
                if (imageData == null) {
                    loadThumbnailInBackground(thumbnailURL);
                    return null;
                }
                image = BitmapUtils.decodeByteArray(imageData);
                thumbnailCache.setObject(image, thumbnailURL.toString());
            }
        }
        return image;
    }

    /**
     * Fetches and decodes off the calling thread on a global dispatch queue, then hands the bitmap
     * back through Dispatch.mainQueue, where the cache write and the redraw happen. A null bitmap
     * is neither cached nor redrawn.
     */
    private void loadThumbnailInBackground(final URL thumbnailURL) {
        final String key = thumbnailURL.toString();
        // Set.add returns false when the URL is already pending, so repeated getView calls for the
        // same row start only one load.
        if (!pendingThumbnails.add(key)) return;
        Dispatch.globalQueue(0).post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(thumbnailURL));
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            thumbnailCache.setObject(bitmap, key);
                            redrawTracklist();
                        }
                    }
                });
            }
        });
    }

    private static boolean isValidColor(int color) {
        return color != NOCOLOR;
    }

    /**
     * Runs after a track completes or fails; it advances only while a later track exists, so the
     * last track stops playback instead of wrapping as nextButtonClick does.
     */
    private void playbackDidFinish() {
        if (shouldAutoPlayNextTrack) {
            int nextTrack = trackNumber + 1;
            if (nextTrack < tracklist.size()) {
                setTrackNumber(nextTrack);
            }
        }
    }

    private static float screenDensity() {
        if (screenDensity == 0) {
            screenDensity = Application.context().getResources().getDisplayMetrics().density;
        }
        return screenDensity;
    }

    /**
     * From Lollipop the music stream is expressed through AudioAttributes with a legacy stream
     * type; older versions use the stream-type setter directly.
     */
    private void setAudioStreamType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void setBackgroundForApi(View view, Drawable drawable) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * The reflective lookup is redone only when the data source instance changes; getMethod finds
     * public methods, inherited ones included. A null data source, or one without the method,
     * gives false.
     */
    private boolean supportsEntryForPageNumber(DocumentDataSource ds) {
        if (cachedReflectionDataSource != ds) {
            cachedReflectionDataSource = ds;
            cachedEntryForPageNumber = null;
            if (ds != null) {
                Class cls = ds.getClass();
                try {
                    cachedEntryForPageNumber = cls.getMethod("entryForPageNumber", int.class);
                }
                catch (NoSuchMethodException e) {}
            }
        }
        return cachedEntryForPageNumber != null;
    }

    private void toggleCurrentTrackPlayback() {
        // Bounds are checked first because trackNumber can be -1 or outside a rebuilt list.
        boolean trackHasError = trackNumber >= 0 && trackNumber < tracklist.size() && tracklist.get(trackNumber).objectForKey("error") != null;
        if (mediaPlayerReady && !trackHasError) {
            if (playing) {
                mediaPlayer.pause();
                setPlaying(false);
            } else {
                mediaPlayer.start();
                setPlaying(true);
            }
        } else {
            // Restart the track
            int numberCopy = trackNumber;
            // setTrackNumber ignores a number equal to the current one, so trackNumber is moved
            // off to force the reload.
            trackNumber = -1;
            setTrackNumber(numberCopy);     // This takes care of clearing the error in the table.
        }
    }

    /**
     * Previous and next make sense only with at least two tracks, play with at least one; the play
     * icon shows pause while playing and play otherwise.
     */
    private void updateButtons() {
        prevButton.setEnabled(tracklist.size() > 1);
        nextButton.setEnabled(tracklist.size() > 1);
        playButton.setEnabled(tracklist.size() > 0);

        if (playing) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    public Label artistLabel() {
        return artistLabel;
    }

    public String currentTrackTitle() {
        return currentTrackTitle;
    }

    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    public boolean hasTracks() {
        return !tracklist.isEmpty();
    }

    /**
     * Order matters: the buttons are created before the list because the list is laid out BELOW
     * the play button's id, and the MediaPlayer listeners are set before any track can be
     * prepared.
     */
    protected void initControl() {
        setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, 0);

        shouldAutoPlayNextTrack = true;
        trackNumber = -1;
        currentTrackTitle = "";
        showThumbnails = true;

        playbackImages = new Bitmap[] {
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_01.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_02.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_03.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_04.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_05.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_06.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_07.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_08.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_09.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_10.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_11.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_12.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_13.image),
                BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_14.image)
        };

        titleLabel = new Label(getContext());
        setBackgroundForApi(titleLabel,null);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setMaxLines(1);
        // Sizes are scaled by screen density, so at density 2 the title font is 32 and the artist
        // font 26.
        Font font = new Font(Typeface.DEFAULT, 16 * screenDensity());
        titleLabel.setFont(font);
        titleLabel.setTextColor(Color.BLACK);

        artistLabel = new Label(getContext());
        setBackgroundForApi(artistLabel,null);
        artistLabel.setEllipsize(TextUtils.TruncateAt.END);
        artistLabel.setMaxLines(1);
        font = new Font(Typeface.DEFAULT, 13 * screenDensity());
        artistLabel.setFont(font);
        artistLabel.setTextColor(Color.LTGRAY);

        mediaPlayer = new MediaPlayer();
        // On completion the playing flag drops first, then auto-advance may pick the next track.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                setPlaying(false);
                playbackDidFinish();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return handleError("Could not play track.");
            }
        });
        // Playback starts as soon as preparation ends, so selecting a track also starts it.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayerReady = true;
                mediaPlayer.start();
                setPlaying(true);
            }
        });
        setAudioStreamType();

        createMediaPlayerView();

        trackListView = new ListView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, playButtonTag);
        addView(trackListView, params);
        trackListView.setAdapter(new TracklistAdapter(this));
        setBackgroundForApi(trackListView, null);
        trackListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping the selected row toggles pause/resume (or reloads it after an error); tapping
        // another row switches to it.
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < tracklist.size()) {
                    if (trackNumber == position) {
                        toggleCurrentTrackPlayback();
                    } else {
                        setTrackNumber(position);
                    }
                }
            }
        });
        trackListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
        trackListView.setDividerHeight(1);

        setBackgroundColor(backgroundColor);
    }

    /**
     * setAttachedControl only refreshes when the control changes, so the explicit refresh covers
     * attaching the same control again.
     */
    public void initWithPageControl(PagedDocControl ctrl) {
        setAttachedControl(ctrl);
        refreshTracklist();
    }

    /**
     * Wraps forward with modulo: with 3 tracks, index 2 goes to 0, and with no selection (-1) it
     * goes to 0.
     */
    public void nextButtonClick() {
        setTrackNumber((trackNumber + 1) % tracklist.size());
    }

    public int numberOfTracks() {
        return tracklist == null ? 0 : tracklist.size();
    }

    /**
     * On a page change every row is redrawn to move the active-page highlight, then the list
     * scrolls to the first track whose pageNumber matches; that track's stored trackNumber equals
     * its list position.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (keyPath.equals("pageNumber")) {
            ((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
            int activePageNumber = attachedControl.pageNumber();
            int selectedIndex = -1;
            for (Dictionary dict : tracklist) {
                if (activePageNumber == (Integer)dict.objectForKey("pageNumber")) {
                    selectedIndex = (Integer)dict.objectForKey("trackNumber");
                    break;
                }
            }
            if (selectedIndex != -1) {
                trackListView.smoothScrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Linear scan of tracklist; false for an empty list.
     */
    public boolean pageNumberHasTracks(int pageNumber) {
        for (Dictionary dict : tracklist) {
            if (pageNumber == (Integer)dict.objectForKey("pageNumber")) {
                return true;
            }
        }
        return false;
    }

    /**
     * With nothing selected the first track is loaded (and starts once prepared); otherwise the
     * current track is paused, resumed or reloaded.
     */
    public void playButtonClick() {
        if (trackNumber == -1) {
            setTrackNumber(0);
        } else {
            toggleCurrentTrackPlayback();
        }
    }

    public boolean playing() {
        return playing;
    }

    /**
     * Wraps backward: from index 0 or from no selection (-1) it goes to the last track, e.g. 3
     * tracks gives 2; otherwise it goes one back.
     */
    public void prevButtonClick() {
        int number = trackNumber <= 0 ? tracklist.size() : trackNumber;
        setTrackNumber(number - 1);
    }

    protected void redrawTracklist() {
        ((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rebuilds tracklist from scratch; pages are scanned in order and the scan stops at the first
     * page with no entry, so later pages are not read.
     */
    public void refreshTracklist() {
        tracklist.clear();
        hasThumbnails = false;
        DocumentDataSource ds = attachedControl.dataSource();
        // An empty list is left when the data source cannot map pages to entries.
        if (!supportsEntryForPageNumber(ds)) {
            trackNumber = -1;
            updateButtons();
            redrawTracklist();
            return;
        }
        AtomFeed feed = null;
        int trackCount = 0;
        for (int pageNumber = 0; pageNumber < ds.numberOfPages(); ++pageNumber) {
            AtomEntry entry = entryForPageNumber(ds, pageNumber);
            if (entry == null) {
                break;
            }

            // The feed is taken from the first entry only, and its base URL resolves relative icon
            // and href values for all tracks.
            if (feed == null) {
                feed = feedForAtomEntry(entry);
            }

            @SuppressWarnings("unchecked")
            ArrayList<Dictionary> enclosures = (ArrayList<Dictionary>)entry.attributesForNodeFromQuery("atom:link[@rel='enclosure']");
            if (enclosures == null) continue;

            for (Dictionary linkAttribs : enclosures) {
                String mimeType = (String)linkAttribs.objectForKey("type");
                // Only enclosures whose type starts with "audio/" become tracks; links without a
                // type are skipped.
                if (mimeType == null || !mimeType.startsWith("audio/")) continue;

                Dictionary track = new Dictionary();

                String title = (String)linkAttribs.objectForKey("title");
                String artist = (String)linkAttribs.objectForKey("dcterms:creator");
                String iconStr = (String)linkAttribs.objectForKey("icon");
                URL iconURL = iconStr != null ? URLUtils.URLWithString(iconStr, feed.baseURL()) : null;
                String hrefStr = (String)linkAttribs.objectForKey("href");
                URL hrefURL = hrefStr != null ? URLUtils.URLWithString(hrefStr, feed.baseURL()) : null;

                if (title != null) {
                    track.setObject(title, "title");
                }
                if (artist != null) {
                    track.setObject(artist, "artist");
                }
                if (iconURL != null) {
                    track.setObject(iconURL, "icon");
                }
                if (hrefURL != null) {
                    track.setObject(hrefURL, "href");
                }
                track.setObject(pageNumber, "pageNumber");
                // trackCount rises only when a track is added, so this value always equals the
                // track's index in tracklist.
                track.setObject(trackCount, "trackNumber");

                // Without a provider every track is playable.
                boolean isTrackLocked = permissionsProvider != null ? !permissionsProvider.canPlayTrackForPageNumber(pageNumber) : false;
                track.setObject(isTrackLocked, "locked");

                ++trackCount;

                tracklist.add(track);
                hasThumbnails = hasThumbnails || iconURL != null;
            }
        }

        updateButtons();
        redrawTracklist();
    }

    /**
     * Frees the MediaPlayer, which cannot be used for playback afterwards, and stops observing the
     * attached control's page changes.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (attachedControl != null) {
            attachedControl.removeObserver(this, "pageNumber");
        }
    }

    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    public void setActivePageBackgroundColor(int color) {
        activePageBackgroundColor = color;
    }

    public void setActivePageTextColor(int color) {
        activePageTextColor = color;
    }

    /**
     * Observation is moved from the old control to the new one, and the list is rebuilt for the
     * new data source before observing starts.
     */
    public void setAttachedControl(PagedDocControl ctrl) {
        if (attachedControl != ctrl) {
            if (attachedControl != null) {
                attachedControl.removeObserver(this, "pageNumber");
            }
            attachedControl = ctrl;
            refreshTracklist();
            if (attachedControl != null) {
                attachedControl.addObserver(this, "pageNumber", 1, null);
            }
        }
    }

    /**
     * The colour is stored as well so rows that are neither selected nor on the active page use
     * the same background.
     */
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
    }

    /**
     * The colour's alpha is dropped (forced to 255) and the RGB tints the three buttons with
     * SRC_ATOP.
     */
    public void setIconColor(int color) {
        iconColor = color;
        int filterColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        playButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        nextButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        prevButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setMinRowHeight(int height) {
        minRowHeight = height;
    }

    /**
     * The list is rebuilt at once so every track's locked flag reflects the new provider.
     */
    public void setPermissionsProvider(TrackPermissionsProvider provider) {
        permissionsProvider = provider;
        refreshTracklist();
    }

    /**
     * Takes effect at the next redraw; with null, playable rows show no status image.
     */
    public void setPlaybackImages(Bitmap[] images) {
        playbackImages = images;
    }

    /**
     * Does nothing if the value is unchanged; otherwise observers get will/did notifications
     * around the change. Starting play clears the current track's error mark, and the list and
     * buttons are refreshed to show the new state.
     */
    public void setPlaying(boolean flag) {
        if (flag != playing) {
            willChangeValueForKey("playing");
            playing = flag;
            if (playing) {
                clearError();
            }
            redrawTracklist();
            didChangeValueForKey("playing");
            updateButtons();
        }
    }

    public void setPlayingAnimationColor(int color) {
        playingAnimationColor = color;
    }

    public void setSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
    }

    /**
     * Hidden buttons use GONE, so they take no space.
     */
    public void setShowMediaButtons(boolean flag) {
        if (showMediaButtons != flag) {
            showMediaButtons = flag;
            prevButton.setVisibility(flag ? VISIBLE : GONE);
            playButton.setVisibility(flag ? VISIBLE : GONE);
            nextButton.setVisibility(!flag ? GONE : VISIBLE);
        }
    }

    public void setShowThumbnails(boolean flag) {
        if (showThumbnails != flag) {
            showThumbnails = flag;
            redrawTracklist();
        }
    }

    /**
     * Ignores an empty list, an out-of-range index and the already selected index. It stops and
     * resets the player, moves the selection and clears the error mark. For unlocked tracks it
     * then checks the URL asynchronously before setting the data source and preparing.
     */
    public void setTrackNumber(int number) {
        if (hasTracks() && number != trackNumber && number >= 0 && number < tracklist.size()) {
            final URL url = (URL)tracklist.get(number).objectForKey("href");
            final Uri uri = Uri.parse(url.toString());
            setPlaying(false);
            mediaPlayerReady = false;

            mediaPlayer.reset();
            // Captured by the callback below; a later call raises trackLoadGeneration so this
            // callback's result is dropped.
            final int loadGeneration = ++trackLoadGeneration;

            trackNumber = number;
            String title = (String)tracklist.get(number).objectForKey("title");
            currentTrackTitle = title != null ? title : "";
            trackListView.setItemChecked(trackNumber, true);

            clearError();

            boolean isTrackLocked = (Boolean)tracklist.get(number).objectForKey("locked");
            if (!isTrackLocked) {
                PPNetworkUtils.asyncCheckURL(url, new RunnableWith<Boolean>() {

                    public void run(Boolean flag) {
                        if (loadGeneration != trackLoadGeneration) return;
                        boolean failed = false;

                        // A null or false check result counts as a failure and marks the track
                        // with an error.
                        if (flag != null && flag.booleanValue()) {
                            failed = false;
                            try {
                                // Before Jelly Bean the URL's path is opened as a local file and
                                // handed over as a file descriptor; later versions pass the URI to
                                // the player directly.
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    FileInputStream fis = new FileInputStream(url.getPath());
                                    mediaPlayer.setDataSource(fis.getFD());
                                    fis.close();
                                } else {
                                    mediaPlayer.setDataSource(getContext(), uri);
                                }
                                // Preparation is asynchronous; onPrepared then sets
                                // mediaPlayerReady and starts playback.
                                mediaPlayer.prepareAsync();
                            } catch (IOException e) {
                                failed = true;
                            }
                        } else {
                            failed = true;
                        }

                        if (failed) {
                            handleError("Track could not be opened.");
                        }
                    }
                });
            }
        }
    }

    public boolean showThumbnails() {
        return showThumbnails;
    }

    public Label titleLabel() {
        return titleLabel;
    }

    public int trackNumber() {
        return trackNumber;
    }

    /**
     * Called by setPlaying before it changes playing, paired with didChangeValueForKey afterwards.
     */
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

}
