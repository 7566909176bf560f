/*
 * Resolves theme settings from a property-list dictionary and applies them to Android views. A
 * lazily created shared instance loads the dictionary from a downloaded bundle path or from the
 * app assets. entryForKey looks a key up with a ~phone or ~tablet suffix, then bare, then through
 * the keysMap fallback chain, and the typed getters for colors, fonts, numbers and booleans build
 * on it. Resolved colors and fonts are cached per loaded theme and reset when a different theme
 * URL loads. Sizes are scaled by screen density, a phone/tablet factor and the theme's FontScale,
 * and the style methods push the results into buttons, labels, text fields, HTML and other
 * controls.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the one shared instance. The static style helpers reach it through
 * currentTheme(), so the first styling call made before any explicit load triggers loading the
 * theme list.
 */
public class PPTheme {

	/**
	 * Unscaled design size used when a font key has no size entry. fontForKey and fontSizeForKey
	 * scale it, so on a phone with density 2.0 and FontScale 1 it becomes 16 × 2.0 × 0.75 = 24
	 * pixels.
	 */
	private static final float DEFAULT_FONT_SIZE = 16f;

	/**
	 * Created lazily by currentTheme and kept for the life of the process. reloadTheme reloads
	 * into this same object rather than replacing it, so references held elsewhere stay valid.
	 */
	private static PPTheme sharedInstance;
	/**
	 * Last-resort context for getContext, filled only by styleViewFromAttributeSet when a view
	 * runs in edit mode. The weak reference lets that context be collected, after which get()
	 * returns null.
	 */
	private static WeakReference<Context> viewContext = new WeakReference<Context>(null);

	/**
	 * URL the current themeDict was loaded from. setThemeDict compares a new URL against it, so
	 * loading the same URL again keeps both the dictionary and the caches untouched.
	 */
	private URL themeURL;
	/**
	 * Root dictionary read from the plist. entryForKey and registerContentFonts read it directly,
	 * so it must be set before any lookup, which currentTheme ensures by running init on creation.
	 */
	private Dictionary themeDict;
	/**
	 * Boxed so that null means not yet computed. displayDensity fills it on the first call that
	 * has a context and never recomputes it afterwards, even across reloadTheme.
	 */
	private Float displayDensity;
	/**
	 * Null until displayScale first runs, then fixed at 1.0 on tablets or 0.75 on phones for the
	 * rest of the process.
	 */
	private Float displayScale;
	/**
	 * Maps a theme key to its resolved int color, including the not-specified marker, so repeated
	 * misses skip the fallback walk. setThemeDict replaces it with an empty dictionary on every
	 * new theme load.
	 */
	private Dictionary colorCache;
	/**
	 * Maps a font key plus its final scaled size, written as "key:size", to a built Font. Cleared
	 * together with the color cache on each new theme load.
	 */
	private Dictionary fontCache;
    /**
     * Multiplier read from the theme's FontScale entry on load, default 1. fontSizeForKey
     * multiplies every font size by it and styleHtmlString divides it back out for CSS.
     */
    private float fontScale = 1.0f;
	
	/**
	 * Matched case-insensitively, so the style block goes just before a closing head tag written
	 * in any letter case.
	 */
	private static final Pattern endHeadPattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
	/**
	 * Used only when no closing head tag exists: the style block is then wrapped in its own head
	 * element and placed before the first body tag.
	 */
	private static final Pattern startBodyPattern = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

	/**
	 * Static fallback graph: each theme key maps to the keys tried, in order, when the theme has
	 * no entry for it, and an empty array means no fallback. entryForKey walks it recursively, so
	 * "Picker.ActionButton.Font" falls back to "PrimaryButton.Font" and then to "BoldFontName".
	 * Font and size keys are listed separately because fontForKey reads a size as the font key
	 * plus "Size". A key not listed here gets no fallback at all and resolves only from the theme
	 * itself.
	 */
	private static final Dictionary keysMap = DictionaryFromKeysAndObjects(new Object[] {

	                                                                     "FontScale", new String[] {},

	                                                                     "PrimaryButton.BackgroundColor", new String[] { "ButtonColor", "PrimaryColor" },
	                                                                     "PrimaryButton.Font", new String[] { "BoldFontName" },
	                                                                     "PrimaryButton.OutlineColor", new String[] { "ButtonColor", "PrimaryColor" },
                                                                         "PrimaryButton.AllCaps", new String[] { },

	                                                                     "SecondaryButton.OutlineColor", new String[] { "ButtonColor", "PrimaryColor" },
	                                                                     "SecondaryButton.Font", new String[] { "BoldFontName" },
                                                                         "SecondaryButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

	                                                                     "LockOrientation", new String[] {},

	                                                                     "Toolbar.NavigationIcon", new String[] {},
	                                                                     "Toolbar.Icons", new String[] {},
	                                                                     "Toolbar.BackgroundColor", new String[] { "ToolbarColor" },
	                                                                     "Toolbar.TintColor", new String[] { "SecondaryColor" },
	                                                                     "Toolbar.TextColor", new String[] {},
	                                                                     "Toolbar.Font", new String[] { "BoldFontName" },
                                                                         "Toolbar.ActionSheet.TintColor", new String[] { "Toolbar.TintColor" },

	                                                                     "ScrapbookOverlay.TextColor", new String[] {},
                                                                         "ScrapbookOverlay.Font", new String[] { "FontName" },
                                                                         "ScrapbookOverlay.FontSize", new String[] {},

	                                                                     "Feeds.BackgroundImage.Landscape", new String[] { "Feeds.BackgroundImage", "BackgroundImage" },
	                                                                     "Feeds.BackgroundImage.Portrait", new String[] { "Feeds.BackgroundImage", "BackgroundImage" },
	                                                                     "Feeds.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
	                                                                     "Feeds.Title.TextColor", new String[] { "Feeds.TextColor" },
	                                                                     "Feeds.Title.Font", new String[] { "FontName" },
                                                                         "Feeds.Title.FontSize", new String[] {},
	                                                                     "Feeds.List.TextColor", new String[] { "SecondaryColor" },
	                                                                     "Feeds.List.BackgroundColor", new String[] {},
	                                                                     "Feeds.List.SelectionTextColor", new String[] { "PrimaryColor" },
	                                                                     "Feeds.List.SelectionBackgroundColor", new String[] {},
	                                                                     "Feeds.List.Font", new String[] { "BoldFontName" },
	                                                                     "Feeds.List.FontSize", new String[] {},
                                                                         "Feeds.List.NumberOfLines", new String[] {},


                                                                         "Splash.LockOrientation", new String[] {"LockOrientation"},

	                                                                     "Loading.ProgressMessage.TextColor", new String[] {"PrimaryColor"},
                                                                         "Loading.ProgressMessage.Font", new String[] { "FontName" },
                                                                         "Loading.ProgressMessage.FontSize", new String[] {},
	                                                                     "Loading.ProgressBarColor", new String[] {"PrimaryButton.BackgroundColor"},

                                                                         "Splash.ProgressMessage.TextColor", new String[] {"Loading.ProgressMessage.TextColor"},
                                                                         "Splash.ProgressMessage.Font", new String[] { "Loading.ProgressMessage.Font" },
                                                                         "Splash.ProgressMessage.FontSize", new String[] { "Loading.ProgressMessage.FontSize" },
                                                                         "Splash.ProgressBarColor", new String[] {"Loading.ProgressBarColor"},


	                                                                     "Picker.LockOrientation", new String[] { "LockOrientation" },
	                                                                     "Picker.VerticalLayout", new String[] {},
	                                                                     "Picker.BackgroundImage", new String[] { "BackgroundImage" },
	                                                                     "Picker.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
	                                                                     "Picker.IconColor", new String[] { "SecondaryColor" },
	                                                                     "Picker.Description.TextColor", new String[] { "Picker.TextColor" },
	                                                                     "Picker.Description.Font", new String[] { "FontName" },
	                                                                     "Picker.Description.FontSize", new String[] {},
	                                                                     "Picker.EditionLabel.TextColor", new String[] { "Picker.TextColor" },
	                                                                     "Picker.EditionLabel.Font", new String[] { "FontName" },
	                                                                     "Picker.EditionLabel.FontSize", new String[] {},
	                                                                     "Picker.HeroStatusLabel.BackgroundColor", new String[] { "Picker.EditionStatusLabel.BackgroundColor" },
	                                                                     "Picker.HeroStatusLabel.TextColor", new String[] { "Picker.EditionStatusLabel.TextColor" },
	                                                                     "Picker.EditionStatusLabel.BackgroundColor", new String[] { "PrimaryColor" },
	                                                                     "Picker.EditionStatusLabel.TextColor", new String[] {},
	                                                                     "Picker.EditionStatusLabel.Font", new String[] { "BoldFontName" },
	                                                                     "Picker.EditionStatusLabel.FontSize", new String[] {},
	                                                                     "Picker.ActionButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Picker.ActionButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Picker.ActionButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Picker.ActionButton.Font", new String[] { "PrimaryButton.Font" },
	                                                                     "Picker.SubscribeButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
	                                                                     "Picker.SubscribeButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
	                                                                     "Picker.SubscribeButton.TextColor", new String[] { "SecondaryButton.TextColor" },
	                                                                     "Picker.SubscribeButton.Font", new String[] { "SecondaryButton.Font" },
	                                                                     "Picker.GlobalSearch.BackgroundColor", new String[] { "Picker.BackgroundColor" },
	                                                                     "Picker.GlobalSearch.TextColor", new String[] { "Picker.TextColor" },
	                                                                     "Picker.GlobalSearch.Font", new String[] { "FontName" },
	                                                                     "Picker.GlobalSearch.FontSize", new String[] {},
	                                                                     "Picker.NoDocumentsLabel.Font", new String[] { "FontName" },
	                                                                     "Picker.NoDocumentsLabel.FontSize", new String[] {},

                                                                         "Picker.Toolbar.NavigationIcon", new String[] {},
	                                                                     "Picker.Toolbar.Icons", new String[] {},
	                                                                     "Picker.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
                                                                         "Picker.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
	                                                                     "Picker.Toolbar.TextColor", new String[] { "Toolbar.IconColor" },
	                                                                     "Picker.Toolbar.Font", new String[] { "Toolbar.Font" },
	                                                                     "Picker.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
                                                                         "Picker.Toolbar.ActionSheet.TintColor", new String[] { "Toolbar.ActionSheet.TintColor" },

	                                                                     "Picker.Filters.Toolbar.NavigationIcon", new String[] {},
	                                                                     "Picker.Filters.Toolbar.Icons", new String[] {},
	                                                                     "Picker.Filters.Toolbar.BackgroundColor", new String[] { "Settings.Toolbar.BackgroundColor" },
	                                                                     "Picker.Filters.Toolbar.TintColor", new String[] { "Settings.Toolbar.TintColor" },
	                                                                     "Picker.Filters.Toolbar.TextColor", new String[] { "Settings.Toolbar.TextColor" },
	                                                                     "Picker.Filters.Toolbar.Font", new String[] { "Settings.Toolbar.Font" },
	                                                                     "Picker.Filters.Toolbar.FontSize", new String[] { "Settings.Toolbar.FontSize" },
                                                                         "Picker.Filters.Toolbar.ActionSheet.TintColor", new String[] { "Toolbar.ActionSheet.TintColor" },

                                                                         "Picker.Filters.TextColor", new String[] { "Settings.Menu.TextColor" },
                                                                         "Picker.Filters.BackgroundColor", new String[] { "Settings.BackgroundColor" },
                                                                         "Picker.Filters.SelectionTextColor", new String[] { "Settings.SelectionTextColor" },
                                                                         "Picker.Filters.SelectionBackgroundColor", new String[] { "Settings.SelectionBackgroundColor" },
                                                                         "Picker.Filters.Font", new String[] { "BoldFontName" },
                                                                         "Picker.Filters.FontSize", new String[] { },


	                                                                     "Document.LockOrientation", new String[] { "LockOrientation" },
	                                                                     "Document.BackgroundImage", new String[] { "BackgroundImage" },
	                                                                     "Document.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
	                                                                     "Document.TextColor", new String[] {},
	                                                                     "Document.Page.BackgroundColor", new String[] {},
	                                                                     "Document.Page.DarkBackgroundColor", new String[] {},
	                                                                     "Document.Toolbar.NavigationIcon", new String[] {},
	                                                                     "Document.Toolbar.Icons", new String[] {},
	                                                                     "Document.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
	                                                                     "Document.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
	                                                                     "Document.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
	                                                                     "Document.Toolbar.Font", new String[] { "Toolbar.Font" },
	                                                                     "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
                                                                         "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
                                                                         "Document.Toolbar.ActionSheet.TintColor", new String[] { "Toolbar.ActionSheet.TintColor" },
                                                                         "Document.TitleLabel.TextColor", new String[] { "Document.TextColor" },
                                                                         "Document.TitleLabel.Font", new String[] { "BoldFontName" },
                                                                         "Document.TitleLabel.FontSize", new String[] { },
                                                                         "Document.DateLabel.TextColor", new String[] { "Document.TextColor" },
                                                                         "Document.DateLabel.Font", new String[] { "BoldFontName" },
                                                                         "Document.DateLabel.FontSize", new String[] { },
	                                                                     "Document.PageTitleLabel.TextColor", new String[] { "Document.TextColor" },
	                                                                     "Document.PageTitleLabel.Font", new String[] { "BoldFontName" },
                                                                         "Document.PageTitleLabel.FontSize", new String[] { },
	                                                                     "Document.DescriptionLabel.TextColor", new String[] { "Document.TextColor" },
	                                                                     "Document.DescriptionLabel.Font", new String[] { "FontName" },
                                                                         "Document.DescriptionLabel.FontSize", new String[] { },
                                                                         "Document.DownloadSizeLabel.TextColor", new String[] { "Document.TextColor", "PrimaryColor" },
                                                                         "Document.DownloadSizeLabel.Font", new String[] { "FontName" },
                                                                         "Document.DownloadSizeLabel.FontSize", new String[] { },
                                                                         "Document.ScrapbookOverlay.TextColor", new String[] {"ScrapbookOverlay.TextColor"},
                                                                         "Document.ScrapbookOverlay.Font", new String[] {"ScrapbookOverlay.Font"},
                                                                         "Document.ScrapbookOverlay.FontSize", new String[] {"ScrapbookOverlay.FontSize"},

	                                                                     "Document.IconColor", new String[] { "SecondaryColor" },
	                                                                     "Document.SearchControl.HighlightColor", new String[] { "Document.SearchControl.SelectionBackgroundColor" },
	                                                                     "Document.SearchControl.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
	                                                                     "Document.SearchControl.SelectionBackgroundColor", new String[] { "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
                                                                         "Document.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },
	                                                                     "Document.SearchControl.Title.NumberOfLines", new String[] { "SearchControl.Title.NumberOfLines" },
	                                                                     "Document.SearchControl.Title.TextColor", new String[] { "Document.SearchControl.TextColor" },
	                                                                     "Document.SearchControl.Title.SelectionTextColor", new String[] {"Document.SearchControl.SelectionTextColor" },
	                                                                     "Document.SearchControl.NumberOfLines", new String[] { "SearchControl.NumberOfLines" },
	                                                                     "Document.SearchControl.TextColor", new String[] { "Document.Popovers.TextColor" },
	                                                                     "Document.SearchControl.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },

	                                                                     "Document.TextResize.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
	                                                                     "Document.TextResize.TextColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
	                                                                     "Document.TextResize.SegmentedControl.NormalColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
	                                                                     "Document.TextResize.SegmentedControl.SelectionColor", new String[] { "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
	                                                                     "Document.TextResize.Slider.TintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
	                                                                     "Document.TextResize.Slider.ThumbTintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
	                                                                     "Document.TextResize.Slider.ImageTintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },

	                                                                     "Document.SoundPlayer.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
	                                                                     "Document.SoundPlayer.ActivePageBackgroundColor", new String[] { "SecondaryBackgroundColor" },
	                                                                     "Document.SoundPlayer.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
	                                                                     "Document.SoundPlayer.TextColor", new String[] { "Document.Popovers.TextColor" },
	                                                                     "Document.SoundPlayer.ActivePageTextColor", new String[] { },
                                                                         "Document.SoundPlayer.TitleLabel.Font", new String[] { "FontName" },
                                                                         "Document.SoundPlayer.TitleLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
                                                                         "Document.SoundPlayer.TitleLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },
                                                                         "Document.SoundPlayer.ArtistLabel.Font", new String[] { "FontName" },
                                                                         "Document.SoundPlayer.ArtistLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
                                                                         "Document.SoundPlayer.ArtistLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },
                                                                         "Document.SoundPlayer.PlayingAnimationColor", new String[] { },

                                                                         "Document.ActionButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                                                                         "Document.ActionButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                                                                         "Document.ActionButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                                                                         "Document.ActionButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Document.ActionButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Document.ActionButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

                                                                         "Document.PreviewButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
                                                                         "Document.PreviewButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
                                                                         "Document.PreviewButton.TextColor", new String[] { "SecondaryButton.TextColor" },
                                                                         "Document.PreviewButton.Font", new String[] { "SecondaryButton.Font" },
                                                                         "Document.PreviewButton.FontSize", new String[] { "SecondaryButton.FontSize" },
                                                                         "Document.PreviewButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

                                                                         "Document.SubscribeButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
	                                                                     "Document.SubscribeButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
	                                                                     "Document.SubscribeButton.TextColor", new String[] { "SecondaryButton.TextColor" },
	                                                                     "Document.SubscribeButton.Font", new String[] { "SecondaryButton.Font" },
                                                                         "Document.SubscribeButton.FontSize", new String[] { "SecondaryButton.FontSize" },
                                                                         "Document.SubscribeButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

	                                                                     "Document.ArchiveButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
	                                                                     "Document.ArchiveButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
	                                                                     "Document.ArchiveButton.TextColor", new String[] { "SecondaryButton.TextColor" },
	                                                                     "Document.ArchiveButton.Font", new String[] { "SecondaryButton.Font" },
                                                                         "Document.ArchiveButton.FontSize", new String[] { "SecondaryButton.FontSize" },
                                                                         "Document.ArchiveButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

	                                                                     "Document.CancelButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
	                                                                     "Document.CancelButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
	                                                                     "Document.CancelButton.TextColor", new String[] { "SecondaryButton.TextColor" },
	                                                                     "Document.CancelButton.Font", new String[] { "SecondaryButton.Font" },
                                                                         "Document.CancelButton.FontSize", new String[] { "SecondaryButton.FontSize" },
                                                                         "Document.CancelButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

	                                                                     "Document.LoginButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
	                                                                     "Document.LoginButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
	                                                                     "Document.LoginButton.TextColor", new String[] { "SecondaryButton.TextColor" },
	                                                                     "Document.LoginButton.Font", new String[] { "SecondaryButton.Font" },
                                                                         "Document.LoginButton.FontSize", new String[] { "SecondaryButton.FontSize" },
                                                                         "Document.LoginButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },



                                                                         "Scrapbook.LockOrientation", new String[] { "LockOrientation" },
                                                                         "Scrapbook.BackgroundImage", new String[] { "Document.BackgroundImage" },
                                                                         "Scrapbook.BackgroundColor", new String[] { "Document.BackgroundColor" },
                                                                         "Scrapbook.Page.BackgroundColor", new String[] { "Document.Page.BackgroundColor" },
                                                                         "Scrapbook.Page.DarkBackgroundColor", new String[] { "Document.Page.DarkBackgroundColor" },
                                                                         "Scrapbook.TextColor", new String[] { },
                                                                         "Scrapbook.Toolbar.NavigationIcon", new String[] { "Document.Toolbar.NavigationIcon" },
                                                                         "Scrapbook.Toolbar.Icons", new String[] {"Document.Toolbar.Icons"},
                                                                         "Scrapbook.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
	                                                                     "Scrapbook.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
	                                                                     "Scrapbook.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
	                                                                     "Scrapbook.Toolbar.Font", new String[] { "Toolbar.Font" },
	                                                                     "Scrapbook.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
                                                                         "Scrapbook.Toolbar.ActionSheet.TintColor", new String[] { "Toolbar.ActionSheet.TintColor" },
	                                                                     "Scrapbook.TitleLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.TitleLabel.TextColor" },
                                                                         "Scrapbook.TitleLabel.Font", new String[] { "BoldFontName" },
                                                                         "Scrapbook.TitleLabel.FontSize", new String[] { },
                                                                         "Scrapbook.DateLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.DateLabel.TextColor" },
                                                                         "Scrapbook.DateLabel.Font", new String[] { "Document.DateLabel.Font" },
                                                                         "Scrapbook.DateLabel.FontSize", new String[] {"Document.DateLabel.FontSize"},
                                                                         "Scrapbook.PageTitleLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.PageTitleLabel.TextColor" },
                                                                         "Scrapbook.PageTitleLabel.Font", new String[] { "Document.PageTitleLabel.Font" },
                                                                         "Scrapbook.PageTitleLabel.FontSize", new String[] { "Document.PageTitleLabel.FontSize" },
                                                                         "Scrapbook.DescriptionLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.DescriptionLabel.TextColor" },
                                                                         "Scrapbook.DescriptionLabel.Font", new String[] { "Document.DescriptionLabel.Font" },
                                                                         "Scrapbook.DescriptionLabel.FontSize", new String[] { "Document.DescriptionLabel.FontSize" },
                                                                         "Scrapbook.IconColor", new String[] { "Document.IconColor" },
                                                                         "Scrapbook.TextResize.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
                                                                         "Scrapbook.TextResize.TextColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
                                                                         "Scrapbook.TextResize.SegmentedControl.NormalColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
                                                                         "Scrapbook.TextResize.SegmentedControl.SelectionColor", new String[] { "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
                                                                         "Scrapbook.TextResize.Slider.TintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
                                                                         "Scrapbook.TextResize.Slider.ThumbTintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
                                                                         "Scrapbook.TextResize.Slider.ImageTintColor", new String[] { "Document.Popovers.TextColor", "PrimaryColor" },
                                                                         "Scrapbook.SearchControl.HighlightColor", new String[] { "Scrapbook.SearchControl.SelectionBackgroundColor" },
                                                                         "Scrapbook.SearchControl.BackgroundColor", new String[] { "Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
                                                                         "Scrapbook.SearchControl.SelectionBackgroundColor", new String[] { "Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
                                                                         "Scrapbook.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },
                                                                         "Scrapbook.SearchControl.Title.NumberOfLines", new String[] { "SearchControl.Title.NumberOfLines" },
                                                                         "Scrapbook.SearchControl.Title.TextColor", new String[] { "Scrapbook.SearchControl.TextColor" },
                                                                         "Scrapbook.SearchControl.Title.SelectionTextColor", new String[] { "Scrapbook.SearchControl.SelectionTextColor" },
                                                                         "Scrapbook.SearchControl.NumberOfLines", new String[] { "SearchControl.NumberOfLines" },
                                                                         "Scrapbook.SearchControl.TextColor", new String[] { "Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor" },
                                                                         "Scrapbook.SearchControl.SelectionTextColor", new String[] { "Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor" },
                                                                         "Scrapbook.SearchControl.ShowTitle", new String[] { },

                                                                         "TableOfContents.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.BorderColor", new String[] { "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.BorderWidth", new String[] {},
	                                                                     "TableOfContents.ShowSectionHeaders", new String[] { },
	                                                                     "TableOfContents.ShowHero", new String[] { },
	                                                                     "TableOfContents.Article.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.Section.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.Banner.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.Banner.TextColor", new String[] { "TableOfContents.Section.TextColor" },
	                                                                     "TableOfContents.Banner.Font", new String[] { "TableOfContents.Article.Font" },
                                                                         "TableOfContents.Banner.FontSize", new String[] { "TableOfContents.Article.FontSize" },
	                                                                     "TableOfContents.Article.TextColor", new String[] { "TableOfContents.TextColor" },
	                                                                     "TableOfContents.Section.TextColor", new String[] { "TableOfContents.TextColor" },
	                                                                     "TableOfContents.ArticleRow.BackgroundColor", new String[] { "TableOfContents.BackgroundColor" },
	                                                                     "TableOfContents.Article.Font", new String[] { "FontName" },
                                                                         "TableOfContents.Article.FontSize", new String[] {},
                                                                         "TableOfContents.Article.NumberOfLines", new String[] {},
	                                                                     "TableOfContents.Article.DisplayProperty.TextColor", new String[] { "TableOfContents.Article.TextColor" },
	                                                                     "TableOfContents.Article.DisplayProperty.Font", new String[] { "TableOfContents.Article.Font" },
                                                                         "TableOfContents.Article.DisplayProperty.FontSize", new String[] { "TableOfContents.Article.FontSize" },
                                                                         "TableOfContents.Section.Font", new String[] { "BoldFontName" },
	                                                                     "TableOfContents.Section.FontSize", new String[] {},
	                                                                     "TableOfContents.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
	                                                                     "TableOfContents.SelectionTextColor", new String[] { "SelectionTextColor" },

	                                                                     "TableOfContents.Header.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
	                                                                     "TableOfContents.Header.TextColor", new String[] { "TableOfContents.TextColor" },
	                                                                     "TableOfContents.Header.Font", new String[] { "BoldFontName" },
                                                                         "TableOfContents.Header.FontSize", new String[] { },

                                                                         "TableOfContents.Timeline.ShowHero", new String[] { "TableOfContents.ShowHero" },
                                                                         "TableOfContents.Timeline.ShowSectionHeaders", new String[] { "TableOfContents.ShowSectionHeaders" },
	                                                                     "TableOfContents.Timeline.BackgroundColor", new String[] { "TableOfContents.BackgroundColor" },
	                                                                     "TableOfContents.Timeline.BorderWidth", new String[] { "TableOfContents.BorderWidth" },
	                                                                     "TableOfContents.Timeline.BorderColor", new String[] { "TableOfContents.BorderColor" },
	                                                                     "TableOfContents.Timeline.Spacing", new String[] { "TableOfContents.Spacing" },
	                                                                     "TableOfContents.Timeline.Section.Font", new String[] { "TableOfContents.Section.Font" },
	                                                                     "TableOfContents.Timeline.Section.FontSize", new String[] { "TableOfContents.Section.FontSize" },
	                                                                     "TableOfContents.Timeline.Section.TextColor", new String[] { "TableOfContents.Section.TextColor" },
	                                                                     "TableOfContents.Timeline.Section.BackgroundColor", new String[] { "TableOfContents.Section.BackgroundColor" },
	                                                                     "TableOfContents.Timeline.Article.Font", new String[] { "TableOfContents.Article.Font" },
	                                                                     "TableOfContents.Timeline.Article.FontSize", new String[] { "TableOfContents.Article.FontSize" },
	                                                                     "TableOfContents.Timeline.Article.TextColor", new String[] { "TableOfContents.Article.TextColor" },
	                                                                     "TableOfContents.Timeline.Article.BackgroundColor", new String[] { "TableOfContents.Article.BackgroundColor" },
	                                                                     "TableOfContents.Timeline.Timestamp.Font", new String[] { "TableOfContents.Section.Font" },
	                                                                     "TableOfContents.Timeline.Timestamp.FontSize", new String[] { "TableOfContents.Section.FontSize" },
	                                                                     "TableOfContents.Timeline.Timestamp.TextColor", new String[] { "TableOfContents.Section.TextColor" },
	                                                                     "TableOfContents.Timeline.Timestamp.BackgroundColor", new String[] { "TableOfContents.Section.BackgroundColor" },
	                                                                     "TableOfContents.Timeline.Selection.BackgroundColor", new String[] { "TableOfContents.Selection.BackgroundColor" },
	                                                                     "TableOfContents.Timeline.Selection.TextColor", new String[] { "TableOfContents.Selection.TextColor" },
	                                                                     "TableOfContents.Timeline.Selection.BorderColor", new String[] { "TableOfContents.Selection.BorderColor" },

	                                                                     "TableOfContents.PullToRefresh.Label.TextColor", new String[] { "PrimaryBackgroundColor" },
	                                                                     "TableOfContents.PullToRefresh.Label.Font", new String[] { "TableOfContents.Header.Font" },
	                                                                     "TableOfContents.PullToRefresh.BackgroundColor", new String[] { "PrimaryColor" },
	                                                                     "TableOfContents.PullToRefresh.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },
	                                                                     "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },
	                                                                     "TableOfContents.PullToRefresh.Label.PullToRefresh.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
	                                                                     "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", new String[] { "TableOfContents.PullToRefresh.BackgroundColor" },
	                                                                     "TableOfContents.PullToRefresh.Arrow.PullToRefresh", new String[] { "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow" },
	                                                                     "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", new String[] { "PrimaryColor" },
	                                                                     "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
	                                                                     "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh", new String[] { "PrimaryBackgroundColor" },
	                                                                     "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow" },
	                                                                     "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },
	                                                                     "TableOfContents.PullToRefresh.Label.Refreshing.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
	                                                                     "TableOfContents.PullToRefresh.BackgroundColor.Refreshing", new String[] { "TableOfContents.PullToRefresh.BackgroundColor" },
	                                                                     "TableOfContents.PullToRefresh.Refreshing.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", "TableOfContents.PullToRefresh.Arrow" },

	                                                                     "TableOfContents.LatestNews.Heading.Font", new String[] { "BoldFontName" },
	                                                                     "TableOfContents.LatestNews.Article.Font", new String[] { "FontName" },
	                                                                     "TableOfContents.LatestNews.Heading.TextColor", new String[] { "TableOfContents.LatestNews.TextColor" },
	                                                                     "TableOfContents.LatestNews.Article.TextColor", new String[] { "TableOfContents.LatestNews.TextColor" },
	                                                                     "TableOfContents.Toolbar.NavigationIcon", new String[] { },
	                                                                     "TableOfContents.Toolbar.Icons", new String[] { },
	                                                                     "TableOfContents.Toolbar.BackgroundColor", new String[] { "Document.Toolbar.BackgroundColor" },
	                                                                     "TableOfContents.Toolbar.TextColor", new String[] { "Document.Toolbar.TextColor" },
	                                                                     "TableOfContents.Toolbar.TintColor", new String[] { "Document.Toolbar.TintColor" },
	                                                                     "TableOfContents.Toolbar.Font", new String[] { "Document.Toolbar.Font" },
	                                                                     "TableOfContents.Toolbar.FontSize", new String[] { "Document.Toolbar.FontSize" },
	                                                                     "TableOfContents.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

                                                                         "Account.Menu.Subtitle.TextColor", new String[] { "Settings.Menu.Subtitle.TextColor" },
                                                                         "Account.Menu.Subtitle.Font", new String[] { "Settings.Menu.Subtitle.Font" },
                                                                         "Account.Menu.Subtitle.FontSize", new String[] { "Settings.Menu.Subtitle.FontSize" },

	                                                                     "Settings.LockOrientation", new String[] { "LockOrientation" },
	                                                                     "Settings.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
	                                                                     "Settings.TextColor", new String[] { },
	                                                                     "Settings.Font", new String[] { "FontName" },
	                                                                     "Settings.FontSize", new String[] { },
	                                                                     "Settings.Menu.TextColor", new String[] { },
	                                                                     "Settings.Menu.Font", new String[] { "BoldFontName" },
	                                                                     "Settings.Menu.FontSize", new String[] { },
	                                                                     "Settings.Menu.Subtitle.TextColor", new String[] { "Settings.Menu.TextColor" },
	                                                                     "Settings.Menu.Subtitle.Font", new String[] { "Settings.Menu.Font" },
	                                                                     "Settings.Menu.Subtitle.FontSize", new String[] { "Settings.Menu.FontSize" },
	                                                                     "Settings.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
	                                                                     "Settings.SelectionTextColor", new String[] { "SelectionTextColor" },
	                                                                     "Settings.Title.TextColor", new String[] {"Settings.TextColor"},
	                                                                     "Settings.Title.Font", new String[] {"BoldFontName"},
	                                                                     "Settings.Title.FontSize", new String[] { },
	                                                                     "Settings.Header.TextColor", new String[] {"Settings.TextColor"},
	                                                                     "Settings.Header.Font", new String[] {"FontName"},
	                                                                     "Settings.Header.FontSize", new String[] { },
	                                                                     "Settings.LinkTextColor", new String[] {"Settings.Title.TextColor"},
	                                                                     "Settings.SegmentedControl.NormalColor", new String[] {"Settings.TextColor"},
	                                                                     "Settings.SegmentedControl.SelectionColor", new String[] {"PrimaryColor"},
	                                                                     "Settings.TextField.Font", new String[] {"FontName"},
	                                                                     "Settings.TextField.FontSize", new String[] { },
	                                                                     "Settings.IconColor", new String[] {"SecondaryColor"},
	                                                                     "Settings.Switch.TintColor", new String[] {"PrimaryColor"},
	                                                                     "Settings.Switch.OnTintColor", new String[] {"PrimaryColor"},
	                                                                     "Settings.Switch.ThumbTintColor", new String[] { },
	                                                                     "Settings.Slider.ImageTintColor", new String[] {"Settings.TextColor"},
	                                                                     "Settings.Slider.TintColor", new String[] { },
	                                                                     "Settings.Slider.ThumbTintColor", new String[] { },
	                                                                     "Settings.Toolbar.NavigationIcon", new String[] { },
	                                                                     "Settings.Toolbar.Icons", new String[] { },
	                                                                     "Settings.Toolbar.BackgroundColor", new String[] { "Settings.BackgroundColor" },
	                                                                     "Settings.Toolbar.TintColor", new String[] { "Settings.IconColor" },
	                                                                     "Settings.Toolbar.TextColor", new String[] { "Settings.Title.TextColor" },
	                                                                     "Settings.Toolbar.Font", new String[] { "Settings.Font" },
	                                                                     "Settings.Toolbar.FontSize", new String[] { "Settings.FontSize" },
	                                                                     "Settings.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},
	                                                                     "Settings.Details.Toolbar.NavigationIcon", new String[] { "Settings.Toolbar.NavigationIcon"},
	                                                                     "Settings.Details.Toolbar.Icons", new String[] { "Settings.Toolbar.Icons"},
	                                                                     "Settings.Details.Toolbar.BackgroundColor", new String[] { "Settings.Toolbar.BackgroundColor"},
	                                                                     "Settings.Details.Toolbar.TintColor", new String[] { "Settings.Toolbar.TintColor"},
	                                                                     "Settings.Details.Toolbar.TextColor", new String[] { "Settings.Toolbar.TextColor"},
	                                                                     "Settings.Details.Toolbar.Font", new String[] { "Settings.Toolbar.Font"},
	                                                                     "Settings.Details.Toolbar.FontSize", new String[] { "Settings.Toolbar.FontSize"},
	                                                                     "Settings.Details.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

	                                                                     "Settings.RestoreButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.RestoreButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.RestoreButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.RestoreButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.RestoreButton.FontSize", new String[] { "PrimaryButton.FontSize" },
	                                                                     "Settings.SubscribeButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.SubscribeButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.SubscribeButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.SubscribeButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.SubscribeButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.SubscribeButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.LoginButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.LoginButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.LoginButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.LoginButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.LoginButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.LoginButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.ResetButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.ResetButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.ResetButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.ResetButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.ResetButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.ResetButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.AutoArchiveButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.AutoArchiveButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.AutoArchiveButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.AutoArchiveButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.AutoArchiveButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.AutoArchiveButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.RateButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.RateButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.RateButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.RateButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.RateButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.RateButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.FeedbackButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.FeedbackButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.FeedbackButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.FeedbackButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.FeedbackButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.FeedbackButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },
	                                                                     "Settings.SlideshowButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
	                                                                     "Settings.SlideshowButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
	                                                                     "Settings.SlideshowButton.TextColor", new String[] { "PrimaryButton.TextColor" },
	                                                                     "Settings.SlideshowButton.Font", new String[] { "PrimaryButton.Font" },
                                                                         "Settings.SlideshowButton.FontSize", new String[] { "PrimaryButton.FontSize" },
                                                                         "Settings.SlideshowButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

	                                                                     "Paywall.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
	                                                                     "Paywall.Header.BackgroundColor", new String[] { "TableOfContents.Header.BackgroundColor" },
	                                                                     "Paywall.Header.TextColor", new String[] { "TableOfContents.Header.TextColor" },
	                                                                     "Paywall.Header.Font", new String[] { "TableOfContents.Header.Font" },
	                                                                     "Paywall.Message.TextColor", new String[] { "TableOfContents.Header.TextColor" },
	                                                                     "Paywall.Message.Font", new String[] { "TableOfContents.Header.Font" },
	                                                                     "Paywall.Description.BackgroundColor", new String[] { },
	                                                                     "Paywall.ArticleTitle.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
	                                                                     "Paywall.ArticleTitle.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
	                                                                     "Paywall.Authors.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
	                                                                     "Paywall.Authors.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
	                                                                     "Paywall.Summary.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
	                                                                     "Paywall.Summary.Font", new String[] { "TableOfContents.ArticleTitle.Font" },

	                                                                     "Paywall.ActionButton.BackgroundColor", new String[] { "Document.ActionButton.BackgroundColor" },
	                                                                     "Paywall.ActionButton.OutlineColor", new String[] { "Document.ActionButton.OutlineColor" },
	                                                                     "Paywall.ActionButton.TextColor", new String[] { "Document.ActionButton.TextColor" },
	                                                                     "Paywall.ActionButton.Font", new String[] { "Document.ActionButton.Font" },
                                                                         "Paywall.ActionButton.FontSize", new String[] { "Document.ActionButton.FontSize" },
                                                                         "Paywall.ActionButton.AllCaps", new String[] { "Document.ActionButton.AllCaps" },

	                                                                     // Products
	                                                                     "Document.Products.Title.TextColor", new String[] {},
	                                                                     "Document.Products.Title.Font", new String[] { "FontName" },
	                                                                     "Document.Products.Title.FontSize", new String[] {},
	                                                                     "Document.Products.Subtitle.TextColor", new String[] {},
	                                                                     "Document.Products.Subtitle.Font", new String[] { "FontName" },
	                                                                     "Document.Products.Subtitle.FontSize", new String[] {},
                                                                         "Document.Products.Price.TextColor", new String[] { },
                                                                         "Document.Products.Price.Font", new String[] { "BoldFontName" },
                                                                         "Document.Products.Price.FontSize", new String[] {},
	                                                                     "Document.Products.Description.TextColor", new String[] {},
                                                                         "Document.Products.Description.Font", new String[] { "FontName" },
                                                                         "Document.Products.Description.FontSize", new String[] {},
                                                                         "Document.Products.BackgroundColor", new String[] { },
	                                                                     "Document.Products.InformationBackgroundColor", new String[] {},
	                                                                     "Document.Products.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
	                                                                     "Document.Products.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
	                                                                     "Document.Products.NavigationTintColor", new String[] {},
	                                                                     "Document.Products.NavigationBackgroundColor", new String[] {},
	                                                                     "Document.Products.IconColor", new String[] {},
	                                                                     "Document.Products.IconBackgroundColor", new String[] {},
	                                                                     "Document.Products.Gallery.BackgroundColor", new String[] {},
	                                                                     "Document.Products.Gallery.SelectedColor", new String[] {},
	                                                                     "Document.Products.BorderColor", new String[] {},
	                                                                     "Document.Products.BorderWidth", new String[] {},
	                                                                     "Document.Products.Overlay.TextColor", new String[] {"ScrapbookOverlay.TextColor"},
	                                                                     "Document.Products.Overlay.Font", new String[] {"ScrapbookOverlay.Font"},
	                                                                     "Document.Products.Overlay.FontSize", new String[] {"ScrapbookOverlay.FontSize"},

                                                                         "ImageViewer.BackgroundColor", new String[] { },
                                                                         "ImageViewer.Caption.ShouldOverlayImage", new String[] { },
                                                                         "ImageViewer.Caption.Show", new String[] { },
                                                                         "ImageViewer.Caption.NumberOfLines", new String[] { },
                                                                         "ImageViewer.Caption.BackgroundColor", new String[] { },
                                                                         "ImageViewer.Caption.TextColor", new String[] { },
                                                                         "ImageViewer.Caption.Font", new String[] { },
                                                                         "ImageViewer.Caption.FontSize", new String[] { },
                                                                         "ImageViewer.Copyright.Show", new String[] { },
                                                                         "ImageViewer.Copyright.BackgroundColor", new String[] { },
                                                                         "ImageViewer.Copyright.TextColor", new String[] { },
                                                                         "ImageViewer.Copyright.Font", new String[] { },
                                                                         "ImageViewer.Copyright.FontSize", new String[] { },
                                                                         "ImageViewer.Position.Show", new String[] { },

	                                                                     // Wishlist
	                                                                     "Wishlist.Toolbar.BackgroundColor", new String[] { "Document.Toolbar.BackgroundColor" },
	                                                                     "Wishlist.Toolbar.TextColor", new String[] { "Document.Toolbar.TextColor" },
	                                                                     "Wishlist.Toolbar.TintColor", new String[] { "Document.Toolbar.TintColor" },
	                                                                     "Wishlist.Toolbar.Font", new String[] { "Document.Toolbar.Font" },
	                                                                     "Wishlist.Toolbar.FontSize", new String[] { "Document.Toolbar.FontSize" },
	                                                                     "Wishlist.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},
	                                                                     "Wishlist.Products.Title.TextColor", new String[] { "Document.Products.Title.TextColor" },
	                                                                     "Wishlist.Products.Title.Font", new String[] { "Document.Products.Title.Font" },
	                                                                     "Wishlist.Products.Title.FontSize", new String[] { "Document.Products.Title.FontSize" },
	                                                                     "Wishlist.Products.Subtitle.TextColor", new String[] { "Document.Products.Subtitle.TextColor" },
	                                                                     "Wishlist.Products.Subtitle.Font", new String[] { "Document.Products.Subtitle.Font" },
	                                                                     "Wishlist.Products.Subtitle.FontSize", new String[] { "Document.Products.Subtitle.FontSize" },
	                                                                     "Wishlist.Products.Price.TextColor", new String[] { "Document.Products.Price.TextColor" },
	                                                                     "Wishlist.Products.Price.Font", new String[] { "Document.Products.Price.Font" },
	                                                                     "Wishlist.Products.Price.FontSize", new String[] { "Document.Products.Price.FontSize" },
	                                                                     "Wishlist.Products.Description.TextColor", new String[] { "Document.Products.Description.TextColor" },
	                                                                     "Wishlist.Products.Description.Font", new String[] { "Document.Products.Description.Font" },
	                                                                     "Wishlist.Products.Description.FontSize", new String[] { "Document.Products.Description.FontSize" },
	                                                                     "Wishlist.Products.BackgroundColor", new String[] { "Document.Products.BackgroundColor" },
	                                                                     "Wishlist.Products.InformationBackgroundColor", new String[] { "Document.Products.InformationBackgroundColor" },
	                                                                     "Wishlist.Products.Toolbar.BackgroundColor", new String[] { "Document.Products.Toolbar.BackgroundColor" },
	                                                                     "Wishlist.Products.Toolbar.TintColor", new String[] { "Document.Products.Toolbar.TintColor" },
	                                                                     "Wishlist.Products.NavigationTintColor", new String[] { "Document.Products.NavigationTintColor" },
	                                                                     "Wishlist.Products.NavigationBackgroundColor", new String[] { "Document.Products.NavigationBackgroundColor" },
	                                                                     "Wishlist.Products.IconColor", new String[] { "Document.Products.IconColor" },
	                                                                     "Wishlist.Products.IconBackgroundColor", new String[] { "Document.Products.IconBackgroundColor" },
	                                                                     "Wishlist.Products.Gallery.BackgroundColor", new String[] {},
	                                                                     "Wishlist.Products.Gallery.SelectedColor", new String[] {},
	                                                                     "Wishlist.Products.BorderColor", new String[] {},
	                                                                     "Wishlist.Products.BorderWidth", new String[] {},
	                                                                     "Wishlist.Products.Overlay.TextColor", new String[] {"Document.Products.Overlay.TextColor"},
	                                                                     "Wishlist.Products.Overlay.Font", new String[] {"Document.Products.Overlay.Font"},
	                                                                     "Wishlist.Products.Overlay.FontSize", new String[] {"Document.Products.Overlay.FontSize"},
	                                                                     "Wishlist.Products.List.Title.TextColor", new String[] { "Wishlist.Products.Title.TextColor" },
	                                                                     "Wishlist.Products.List.Title.Font", new String[] { "Wishlist.Products.Title.Font" },
	                                                                     "Wishlist.Products.List.Title.FontSize", new String[] { "Wishlist.Products.Title.FontSize" },
	                                                                     "Wishlist.Products.List.Subtitle.TextColor", new String[] { "Wishlist.Products.Subtitle.TextColor" },
	                                                                     "Wishlist.Products.List.Subtitle.Font", new String[] { "Wishlist.Products.Subtitle.Font" },
	                                                                     "Wishlist.Products.List.Subtitle.FontSize", new String[] { "Wishlist.Products.Subtitle.FontSize" },
	                                                                     "Wishlist.Products.List.Price.TextColor", new String[] { "Wishlist.Products.Price.TextColor" },
	                                                                     "Wishlist.Products.List.Price.Font", new String[] { "Wishlist.Products.Price.Font" },
	                                                                     "Wishlist.Products.List.Price.FontSize", new String[] { "Wishlist.Products.Price.FontSize" },
	                                                                     "Wishlist.Products.List.Description.TextColor", new String[] { "Wishlist.Products.Description.TextColor" },
	                                                                     "Wishlist.Products.List.Description.Font", new String[] { "Wishlist.Products.Description.Font" },
	                                                                     "Wishlist.Products.List.Description.FontSize", new String[] { "Wishlist.Products.Description.FontSize" },
	                                                                     "Wishlist.Products.List.IconColor", new String[] { "Wishlist.Products.IconColor" },
	                                                                     "Wishlist.Products.List.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },
	                                                                     "Wishlist.Products.List.Overlay.TextColor", new String[] { "Wishlist.Products.Overlay.TextColor" },
	                                                                     "Wishlist.Products.List.Overlay.Font", new String[] { "Wishlist.Products.Overlay.Font" },
	                                                                     "Wishlist.Products.List.Overlay.FontSize", new String[] { "Wishlist.Products.Overlay.FontSize" },
	                                                                     "Wishlist.Products.List.Toolbar.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },
	                                                                     "Wishlist.Products.List.Toolbar.TintColor", new String[] { "Document.Products.NavigationColor" },
	                                                                     "Wishlist.Products.List.Toolbar.ShowShareListButton", new String[] { },

                                                                         "UserDetails.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
                                                                         "UserDetails.TextColor", new String[] { },
                                                                         "UserDetails.HintTextColor", new String[] { },
                                                                         "UserDetails.Font", new String[] { "FontName" },
                                                                         "UserDetails.FontSize", new String[] { },
                                                                         "UserDetails.Header.TextColor", new String[] {"UserDetails.TextColor"},
                                                                         "UserDetails.Header.BackgroundColor", new String[] {"Toolbar.BackgroundColor"},
                                                                         "UserDetails.Header.Font", new String[] { "BoldFontName" },
                                                                         "UserDetails.Header.FontSize", new String[] {"UserDetails.FontSize" },
                                                                         "UserDetails.Copy.TextColor", new String[] {"UserDetails.TextColor"},
                                                                         "UserDetails.Copy.Font", new String[] {"UserDetails.Font"},
                                                                         "UserDetails.Copy.FontSize", new String[] {"UserDetails.FontSize" },
                                                                         "UserDetails.Fields.BackgroundColor", new String[] { },
                                                                         "UserDetails.Fields.TextColor", new String[] { "UserDetails.TextColor"},
                                                                         "UserDetails.Fields.HintTextColor", new String[] { "UserDetails.HintTextColor"},
                                                                         "UserDetails.Fields.TextErrorColor", new String[] { "PrimaryColor" },
                                                                         "UserDetails.Fields.Font", new String[] { "UserDetails.Font" },
                                                                         "UserDetails.Fields.FontSize", new String[] {"UserDetails.FontSize" },
                                                                         "UserDetails.HelpTitle.TextColor", new String[] { "UserDetails.TextColor"},
                                                                         "UserDetails.HelpTitle.Font", new String[] {"UserDetails.Font"},
                                                                         "UserDetails.HelpTitle.FontSize", new String[] {"UserDetails.FontSize" },
                                                                         "UserDetails.Help.TextColor", new String[] { "UserDetails.TextColor"},
                                                                         "UserDetails.Help.Font", new String[] { "UserDetails.Font"},
                                                                         "UserDetails.Help.FontSize", new String[] {"UserDetails.FontSize" },
                                                                         "UserDetails.SubmitButton.BackgroundColor", new String[] {"PrimaryButton.BackgroundColor"},
                                                                         "UserDetails.SubmitButton.OutlineColor", new String[] {"PrimaryButton.OutlineColor"},
                                                                         "UserDetails.SubmitButton.TextColor", new String[] {"PrimaryButton.TextColor"},
                                                                         "UserDetails.SubmitButton.Font", new String[] {"PrimaryButton.Font"},
                                                                         "UserDetails.SubmitButton.FontSize", new String[] {"PrimaryButton.FontSize"},
                                                                         "UserDetails.SubmitButton.AllCaps", new String[] {"PrimaryButton.AllCaps"},
                                                                         "UserDetails.SkipButton.BackgroundColor", new String[] {"SecondaryButton.BackgroundColor"},
                                                                         "UserDetails.SkipButton.OutlineColor", new String[] {"SecondaryButton.OutlineColor"},
                                                                         "UserDetails.SkipButton.TextColor", new String[] {"SecondaryButton.TextColor"},
                                                                         "UserDetails.SkipButton.Font", new String[] {"SecondaryButton.Font"},
                                                                         "UserDetails.SkipButton.FontSize", new String[] {"SecondaryButton.FontSize"},
                                                                         "UserDetails.SkipButton.AllCaps", new String[] {"SecondaryButton.AllCaps"},


                                                                         "Help.BackgroundColor", new String[]{},
                                                                         "Help.IconColor", new String[]{},
                                                                         "Help.Indicator.Icon.Color", new String[]{},
                                                                         "Help.Indicator.Icon.BorderColor", new String[]{},
                                                                         "Help.Indicator.SelectedIcon.Color", new String[]{},
                                                                         "Help.Indicator.SelectedIcon.BorderColor", new String[]{},
	                                                                   });

	/**
	 * Private so the only instance is the one currentTheme creates and initialises.
	 */
	private PPTheme() {}

	// Builds a map from each theme key to its ordered list of fallback keys.
	private static Dictionary DictionaryFromKeysAndObjects(Object[] keysAndObjects) {
		Dictionary result = new Dictionary();
		// Reads the array as key/value pairs: even indexes hold key strings and odd indexes hold
		// String[] fallback lists. An odd-length array would throw ArrayIndexOutOfBoundsException
		// while the static map is being built.
		for (int i = 0; i < keysAndObjects.length; i += 2) {
			// Each list is copied into an ArrayList because entryForKey casts the stored value to
			// ArrayList<String>. setObject takes the value first and the key second.
			result.setObject(new ArrayList<String>(Arrays.asList((String[]) keysAndObjects[i + 1])), (String) keysAndObjects[i]);
		}
		return result;
	}

	/**
	 * Collects numbered drawable frames named prefix1, prefix2 and so on, stopping at the first
	 * missing or undecodable index, so a gap ends the sequence. Returns null rather than an empty
	 * array when frame 1 is absent, which styleSoundPlayer treats as no custom images.
	 */
	private Bitmap[] animationImages(String prefix) {
		ArrayList<Bitmap> images = new ArrayList<Bitmap>();
		for (int i = 1; ; i++) {
			// getIdentifier returns 0 for an unknown resource name, which is the loop's normal way
			// out.
			int aniResID = getContext().getResources().getIdentifier(prefix + i, "drawable", getContext().getPackageName());
			if (aniResID == 0) {
				break;
			}
			// decodeResource yields null for a resource that is not a decodable bitmap, which also
			// ends the sequence.
			Bitmap thisAni = BitmapFactory.decodeResource(getContext().getResources(), aniResID);
			if (thisAni == null) {
				break;
			}
			images.add(thisAni);
		}
		return (images.size() == 0) ? null : images.toArray(new Bitmap[images.size()]);
	}

	private static final String assetFontURL(String assetName)
	{
		// Check the asset name as given, then with .ttf and .otf extensions.

		String result = currentTheme().assetURLIfExists(assetName);

		if (!TextUtils.isEmpty(result))
			return result;

		result = currentTheme().assetURLIfExists(assetName + ".ttf");

		if (!TextUtils.isEmpty(result))
			return result;

		result = currentTheme().assetURLIfExists(assetName + ".otf");

		if (!TextUtils.isEmpty(result))
			return result;

		// Reached only when all three probes failed, so result is null and that null is handed
		// back to the caller after logging.
		PPLog.Log("PPTheme: assetFontURL: ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", assetName);
		
		return result;
	}

	private String assetURLIfExists(String assetPath) {
		String result = null;

		AssetManager am = getContext().getResources().getAssets();
		try
		{
			InputStream is = am.open(assetPath);
			result = "file:///android_asset/" + assetPath;
			// The stream is opened only to prove the asset exists and is closed at once.
			is.close();
		}
		catch (IOException e)
		{
			PPLog.Log("Asset not found: %s", assetPath);
		}
		return result;
	}

	private Dictionary colorCache() {
		return colorCache;
	}

	/**
	 * Picks a text color readable on a background: the given foreground when specified, otherwise
	 * the contrast color PPColorUtils derives from the background, and as a last resort the fixed
	 * "#CCCCCC" when that too comes back unspecified.
	 */
	public static int colorForBackgroundColor(int foregroundColor, int backgroundColor) {
		int resultColor = foregroundColor;
		if (resultColor == PPColorUtils.PPColorNotSpecified) {
			resultColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
		}

		if (resultColor == PPColorUtils.PPColorNotSpecified) {
			resultColor = PPColorUtils.colorFromString("#CCCCCC");
		}

		return resultColor;
	}

	/**
	 * Lazily builds the shared theme on first use. init loads the plist before the instance is
	 * stored, so callers get a loaded dictionary, which may be the four-entry fallback from
	 * setThemeDict.
	 */
	public static PPTheme currentTheme() {
		if (sharedInstance == null) { sharedInstance = new PPTheme().init(); }
		return sharedInstance;
	}

	/**
	 * Link color used when no LinkTextColor is themed, by settingsLinkTextColor and
	 * styleHtmlString. It is built from four fixed float components passed to
	 * PPColorUtils.colorWith.
	 */
	private int defaultLinkColor() {
		return PPColorUtils.colorWith(0.0f, 122.0f/255.0f, 1.0f, 1.0f);
	}

	/**
	 * Reads a dimension resource already converted to whole pixels by getDimensionPixelSize. Needs
	 * getContext to return a non-null context.
	 */
	public static int dimenResourceValueInPixels(int id)
	{
		return getContext().getResources().getDimensionPixelSize(id);
	}

	/**
	 * Converts density-independent pixels with the current display metrics, e.g. 8dp at density
	 * 2.0 gives 16.0 pixels. Unlike scaleToDisplaySize it applies no phone/tablet factor and
	 * ignores the model-specific density adjustment in displayDensity.
	 */
	public static float dpToPixels(float dp) {
		final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	private Dictionary fontCache() {
		return fontCache;
	}

	/**
	 * Picks the best available context: the top activity, else the application context when the
	 * app delegate and context both exist, else the edit-mode view context, which may be null.
	 * Most methods here use the result without a null check.
	 */
	private static Context getContext() {
		return (Application.topActivity() != null) ? Application.topActivity() : (Application.delegate() != null && Application.context() != null) ? Application.context() : viewContext.get();
	}

	/**
	 * Looks a resource id up by name and type in the app's own package; 0 means no such resource
	 * exists.
	 */
	public static int getResourceID(String resourceName, String resourceType)
	{
		return getContext().getResources().getIdentifier(resourceName, resourceType, getContext().getPackageName());
	}

	/**
	 * Inflates a layout without a parent and, when viewId is non-zero, returns that child instead
	 * of the root. getContext must return an Activity here, otherwise the cast throws
	 * ClassCastException.
	 */
	private View inflateView(int layoutId, int viewId) {
		View view = ((Activity) getContext()).getLayoutInflater().inflate(layoutId, null);
		return (viewId != 0) ? view.findViewById(viewId) : view;
	}

	/**
	 * Loads the theme list named "Theme"; reloadTheme uses this same entry point.
	 */
	private PPTheme init() {
		return initWithListNamed("Theme");
	}

	/**
	 * Tries the copy from the dynamic bundle first, then the bundled asset. The asset step runs
	 * only while themeDict is still null, so on a reload an existing dictionary is kept unless a
	 * bundle path is present and differs from the URL already loaded.
	 */
	private PPTheme initWithListNamed(String listName) {
		String cachedLocation = PPDynamicBundleManager.pathForResource("assets/" + listName + ".plist");
		if (!TextUtils.isEmpty(cachedLocation)) {
			try {
				URL fileURL = URLUtils.URLWithString("file://" + cachedLocation);
				setThemeDict(fileURL);
			} catch (Exception exception) {
				PPLog.Log("PPTheme: initWithListNamed: ERROR: %s %s, falling back", cachedLocation, exception.getLocalizedMessage());
			}

		}

		// Null here means no bundle copy was loaded on this first run; once setThemeDict completes
		// for a new URL it always leaves themeDict set.
		if (themeDict == null) {
			URL fileURL = URLUtils.URLWithString("file:///android_asset/" + listName + ".plist");
			setThemeDict(fileURL);
		}
		return this;
	}

	/**
	 * Reads an integer resource through the current context, which must not be null.
	 */
	public static int integerResourceValue(int id) {
		return getContext().getResources().getInteger(id);
	}

  /**
   * Compares Build.MANUFACTURER with a fixed manufacturer string; within this class only
   * displayDensity uses it.
   */
  private boolean isAmazonDevice() {
    return Build.MANUFACTURER.equals("Amazon");
  }

	/**
	 * Defined purely as the negation of isTablet, so with no context it reports false.
	 */
	public static boolean isPhone() {
		return !isTablet();
	}

	/**
	 * Reads the is_tablet boolean resource. With no context at all it answers true, which in turn
	 * makes displayScale 1.0 and entryForKey use ~tablet keys.
	 */
	public static boolean isTablet() {
		Context context = getContext();
		return context == null || context.getResources().getBoolean(R.bool.is_tablet);
	}

	private Dictionary keysMap() {
		return keysMap;
	}

	/**
	 * Returns a new ARGB_8888 bitmap enlarged by the paddings, filled with padColor, with the
	 * original drawn at (paddingLeft, paddingTop). For example a 24×24 image padded 10, 20, 30, 20
	 * becomes 64×64; the original bitmap is only read.
	 */
	private static Bitmap padBitmap(Bitmap original, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int padColor)
	{
		Bitmap result = Bitmap.createBitmap(original.getWidth()+paddingLeft+paddingRight, original.getHeight()+paddingTop+paddingBottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(padColor);
		canvas.drawBitmap(original, paddingLeft, paddingTop, null);
		return result;
	}

	/**
	 * Loads a bitmap drawable resource and pads it on each side with the given colour.
	 */
	private static Drawable padDrawableImageResource(Resources res, int drawableId, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int padColor)
	{
		Drawable drawable = DeprecatedUtils.getDrawable(res, drawableId, null);
		// Assumes the resource is a BitmapDrawable; any other drawable type makes this cast throw
		// ClassCastException.
		Bitmap original = ((BitmapDrawable) drawable).getBitmap();
		return new BitmapDrawable(res, padBitmap(original, paddingLeft, paddingTop, paddingRight, paddingBottom, padColor));
	}

  /**
   * Re-runs init on the shared instance, creating it first if needed. Caches are reset only if a
   * different theme URL ends up loaded.
   */
  public static void reloadTheme() {
    currentTheme().init();
  }

	private void setColorCache(Dictionary value) {
		colorCache = value;
	}

	private void setFontCache(Dictionary value) {
		fontCache = value;
	}

	/**
	 * Replaces the icon's drawable with a PPStateDrawable holding the given color plus disabled
	 * and highlight variants derived from it. An unspecified color returns early and leaves the
	 * icon untouched.
	 */
	public static void setIconForegroundColor(ImageView iconView, int foregroundColor) {
		if (foregroundColor == PPColorUtils.PPColorNotSpecified) { return; }

		iconView.setImageDrawable(new PPStateDrawable(iconView.getDrawable(), foregroundColor, PPColorUtils.disabledColorForColor(foregroundColor), PPColorUtils.highlightColorForColor(foregroundColor)));

		// On API 16 and below a SRC_ATOP color filter with the same color is also put on the view.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
		}

	}

	/**
	 * Convenience form with no stroke; a zero width skips setStroke in the full overload.
	 */
	public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor) {
		return setMaterialBackgroundColor(view, backgroundColor, 0, 0);
	}

	/**
	 * Recolors a view's background while keeping its shape. On Lollipop and later a ripple
	 * background's layer with id background is looked up, unwrapped from an InsetDrawable if
	 * needed, and recolored when it is a GradientDrawable; otherwise a plain GradientDrawable
	 * background is recolored directly. If neither applies, setBackgroundColor replaces the whole
	 * background. The gradient, or null, is returned so callers can add strokes or corners.
	 */
	public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor, int strokeWidth, int strokeColor) {
		GradientDrawable gradientDrawable = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getBackground() instanceof RippleDrawable) {
			Drawable drawable = ((RippleDrawable) view.getBackground()).findDrawableByLayerId(R.id.background);
			if (drawable instanceof InsetDrawable) { drawable = ((InsetDrawable) drawable).getDrawable(); }
			if (drawable instanceof GradientDrawable) { gradientDrawable = (GradientDrawable) drawable; }
		} else if (view.getBackground() instanceof GradientDrawable) {
			gradientDrawable = (GradientDrawable) view.getBackground();
		}

		if (gradientDrawable != null) {
			gradientDrawable.setColor(backgroundColor);
			// A stroke is set only for a positive width, so a zero width leaves any stroke already
			// on the drawable as it was.
			if (strokeWidth > 0) { gradientDrawable.setStroke(strokeWidth, strokeColor); }
		} else {
			view.setBackgroundColor(backgroundColor);
		}

		return gradientDrawable;
	}

	/**
	 * Loads and installs the theme at value unless it is the URL already loaded. Both caches are
	 * emptied whenever a new URL loads, so no color or font resolved from the previous theme can
	 * be returned afterwards.
	 */
	private void setThemeDict(@NonNull URL value) {
		URL oldThemeURL = themeURL;
		if (!value.equals(oldThemeURL)) {
			Dictionary theme = (Dictionary) PropertyList.withContentsOfURL(value);
			setColorCache(new Dictionary());
			setFontCache(new Dictionary());
			if (theme == null) {
				// Fallback (can't even find asset, use defaults)
				theme = new Dictionary();
				theme.setObject("#2222FF", "PrimaryColor");
				theme.setObject("#7744AA", "SecondaryColor");
				theme.setObject("#FFFFFF", "PrimaryBackgroundColor");
				theme.setObject("#777777", "SecondaryBackgroundColor");
			}
			// PrimaryColor, SecondaryColor, PrimaryBackgroundColor and SecondaryBackgroundColor
			// end many keysMap chains, so even the minimal fallback theme gives colors to most
			// themed views.
			themeDict = theme;
			themeURL = value;
      // Must run after themeDict is assigned, since floatForKey resolves through themeDict; a
      // missing or unparseable FontScale gives 1.
      fontScale = floatForKey("FontScale", 1);
      PPLog.Log("PPTheme: setThemeDict LOADED: %s", value);
		}
	}

	/**
	 * Suffixes are appended without a separator, so themeEntry carries its own trailing dot, e.g.
	 * "UserDetails.Fields." reads "UserDetails.Fields.Font" and, through fontForKey,
	 * "UserDetails.Fields.FontSize". The font size is already in pixels, hence COMPLEX_UNIT_PX.
	 */
	public static EditText styleEditText(EditText editText, String themeEntry, int style, float size, int backgroundFallback) {
		PPTheme theme = currentTheme();
		Font font = theme.fontForKey(themeEntry + "Font", size);
		editText.setTypeface(font.typeface, style);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		// The hint color defaults to gray and is reused below to tint the field's background when
		// no background color is themed.
		int hintTextColor = theme.colorForKey(themeEntry + "HintTextColor", Color.GRAY);
		editText.setHintTextColor(hintTextColor);
		int backgroundColor = theme.colorForKey(themeEntry + "BackgroundColor");
		// With a themed background the field gets a flat color; without one the existing
		// background is tinted with the hint color via SRC_IN, and backgroundFallback becomes the
		// color used to pick a readable text color.
		if (backgroundColor != PPColorUtils.PPColorNotSpecified) { editText.setBackgroundColor(backgroundColor); } else {	editText.getBackground().setColorFilter(hintTextColor, PorterDuff.Mode.SRC_IN); backgroundColor = backgroundFallback; }
		// Text color falls back to the contrast color for whichever background was chosen above.
		editText.setTextColor(theme.colorForKey(themeEntry + "TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));
		return editText;
	}


    /**
     * Injects a style block that applies themeEntry's fonts and colors to an HTML document in
     * place and returns the same builder. With a closing head tag the block goes right before it;
     * otherwise before the first body tag, wrapped in its own head element; with neither the
     * builder comes back unchanged.
     */
    public static StringBuilder styleHtmlString(StringBuilder stringBuilder, String themeEntry) {
        PPTheme theme = currentTheme();

        int themeIndex = -1;
        boolean insertBodyCode = true;

        // The closing head tag is preferred, and insertBodyCode is cleared because a head element
        // already exists to hold the style.
        Matcher matcher = endHeadPattern.matcher(stringBuilder);
        if (matcher.find()) {
            themeIndex = matcher.start();
            insertBodyCode = false;
        } else {
            matcher = startBodyPattern.matcher(stringBuilder);
            if (matcher.find()) {
                themeIndex = matcher.start();
            }
        }

        if (themeIndex != -1) {
            // Divides out the scaling fontForKey applied so CSS gets the theme's own size: on a
            // phone with density 2.0 and FontScale 1, FontSize 16 is scaled to 24 pixels, and 24 /
            // (0.75 × 2.0 × 1) gives font-size:16px.
            float scaleFactor = currentTheme().displayScale() * currentTheme().displayDensity()
                    * currentTheme().fontScale;

            // Without a Title.Font entry, headings keep font-size:initial and no bold @font-face
            // rule is emitted.
            String titleFontFace = "";
            String titleFontStyle = "font-size:initial;";
            String themeEntryWithSuffix = PPStringUtils.machineFormat("%s.Title.Font", themeEntry);
            // Checks the raw entry, fallbacks included, so a title font is declared only when the
            // theme names one; fontForKey alone would always return some font.
            String titleFontName = (String) theme.entryForKey(themeEntryWithSuffix);
            if (titleFontName != null) {
                Font titleFont = theme.fontForKey(themeEntryWithSuffix);
                // Declares the title font as the bold face of its family, with src pointing at the
                // asset URL found by assetFontURL.
                titleFontFace = PPStringUtils.machineFormat("@font-face { font-weight: bold; font-style: bold; font-family: \"%s\"; src: url(\"%s\"); }", titleFontName, assetFontURL(titleFontName));
                // The int cast truncates the size, e.g. 20.9 becomes font-size:20px.
                titleFontStyle = PPStringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", titleFontName, (int) (titleFont.size / scaleFactor));
            }

            String fontFace = "";
            String fontStyle = "";
            themeEntryWithSuffix = PPStringUtils.machineFormat("%s.Font", themeEntry);
            String fontName = (String) theme.entryForKey(themeEntryWithSuffix);
            if (fontName != null) {
                Font font = theme.fontForKey(themeEntryWithSuffix);
                // The body font is declared as the normal face, and its style string is spliced
                // into the body rule below.
                fontFace = PPStringUtils.machineFormat("@font-face { font-weight: normal; font-style: normal; font-family: \"%s\"; src: url(\"%s\"); }", fontName, assetFontURL(fontName));
                fontStyle = PPStringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", fontName, (int) (font.size / scaleFactor));
            }

            themeEntryWithSuffix = PPStringUtils.machineFormat("%s.BackgroundColor", themeEntry);
            int backgroundColorWithAlpha = theme.colorForKey(themeEntryWithSuffix);
            // Masking drops the alpha byte so the value prints as six hex digits, e.g. 0xFF336699
            // becomes 0x336699, written #336699.
            int backgroundColor = backgroundColorWithAlpha & 0x00ffffff;

            themeEntryWithSuffix = PPStringUtils.machineFormat("%s.TextColor", themeEntry);
            final int foregroundColor = theme.colorForKey(themeEntryWithSuffix);
            // An unthemed text color is derived as the contrast color of the background, then
            // masked the same way.
            final int textColor = ((foregroundColor == PPColorUtils.PPColorNotSpecified) ? PPColorUtils
                    .textColorForBackgroundColor(backgroundColor) : foregroundColor)
                    & 0x00ffffff;

            themeEntryWithSuffix = PPStringUtils.machineFormat("%s.Title.TextColor", themeEntry);
            final int titleForegroundColor = theme.colorForKey(themeEntryWithSuffix);
            // Heading color follows the same rule but is independent of the body TextColor.
            final int titleTextColor = ((titleForegroundColor == PPColorUtils.PPColorNotSpecified) ? PPColorUtils
                    .textColorForBackgroundColor(backgroundColor) : titleForegroundColor)
                    & 0x00ffffff;

            themeEntryWithSuffix = PPStringUtils.machineFormat("%s.LinkTextColor", themeEntry);
            final int linkForegroundColor = theme.colorForKey(themeEntryWithSuffix);
            // Links fall back to defaultLinkColor rather than to a contrast color.
            final int linkColor = ((linkForegroundColor == PPColorUtils.PPColorNotSpecified) ? theme
                    .defaultLinkColor() : linkForegroundColor)
                    & 0x00ffffff;

            // Fixed zero insets give the body padding:0px 0px 0px 0px; they are passed as top,
            // right, bottom, left, the order CSS padding expects.
            final EdgeInsets insets = new EdgeInsets(0, 0, 0, 0);
            // Used as the paragraph top margin, so each p rule gets margin-top:10px.
            final int lineHeight = 10;

            // The doubled percent signs emit a literal percent in the text-size-adjust rule, and
            // the head tags are added only when inserting before the body tag.
            String htmlString = PPStringUtils
                    .machineFormat(
                            "%s"
                            + "<style>"
                            + "  * { -webkit-text-size-adjust: 100%%; -webkit-touch-callout: none; -webkit-user-select: none; }"
                            + "%s"
                            + " %s"
                            + "  body { margin:0; padding:%dpx %dpx %dpx %dpx; word-wrap: break-word; background-color:#%06X; color:#%06X; %s }"
                            + "  p  { margin-top:%dpx; }"
                            + "  h1,h2,h3,h4,h5,h6 { %s font-weight:bold; color:#%06X; }"
                            + "  a { text-decoration:none; color:#%06X; }" + "</style>"
                            + "%s",

                            (insertBodyCode ? "<head>" : ""), titleFontFace, fontFace,

                            insets.top, insets.right, insets.bottom, insets.left,

                            backgroundColor, textColor, fontStyle,

                            lineHeight,

                            titleFontStyle, titleTextColor,

                            linkColor,

                            (insertBodyCode ? "</head>" : ""));

            // Inserting at the match start places the block directly before the matched tag and
            // shifts the rest of the document right.
            stringBuilder.insert(themeIndex, htmlString);
        }

        return stringBuilder;
    }

    /**
     * Suffixes are appended without a separator, so a prefix of "Document.Products.Icon" reads
     * "Document.Products.IconBackgroundColor" and "Document.Products.IconColor". The background
     * defaults to white and the icon tint to the contrast color for that background.
     */
    public static ImageView styleImageView(ImageView imageView, String themeEntry) {
		PPTheme theme = currentTheme();

		String thisThemeEntry;

		thisThemeEntry = themeEntry + "BackgroundColor";
		// Applied through setMaterialBackgroundColor so ripple or shaped backgrounds keep their
		// shape.
		int backgroundColorWithAlpha = theme.colorForKey(thisThemeEntry, Color.WHITE);
		setMaterialBackgroundColor(imageView, backgroundColorWithAlpha);

		thisThemeEntry = themeEntry + "Color";
		int imageColor = theme.colorForKey(thisThemeEntry, PPColorUtils.textColorForBackgroundColor(backgroundColorWithAlpha));
		setIconForegroundColor(imageView, imageColor);

		return imageView;
	}

	/**
	 * The font is set first and setTypeface then re-applies the requested style, such as bold, on
	 * top of it. The background defaults to white and the text color to its contrast color;
	 * suffixes are appended without a separator, as in the other prefix helpers.
	 */
	public static PPTextView styleTextView(PPTextView textView, String themeEntry, int style, float size) {
		PPTheme theme = currentTheme();
		String themeEntryWithSuffix = themeEntry + "Font";
		textView.setFont(theme.fontForKey(themeEntryWithSuffix, size));
		textView.setTypeface(textView.getTypeface(), style);

		themeEntryWithSuffix = themeEntry + "BackgroundColor";
		int backgroundColor = theme.colorForKey(themeEntryWithSuffix, Color.WHITE);
		textView.setBackgroundColor(backgroundColor);

		themeEntryWithSuffix = themeEntry + "TextColor";
		int textColor = theme.colorForKey(themeEntryWithSuffix, PPColorUtils.textColorForBackgroundColor(backgroundColor));
		textView.setTextColor(textColor);
		return textView;
	}

	/**
	 * Styles a view from custom XML attributes that hold theme key names. A theme_prefix supplies
	 * prefix.BackgroundColor, .TextColor, .Font and .FontSize for any attribute not set
	 * explicitly; text settings apply only to PPTextView, while a themed background color applies
	 * to any view.
	 */
	public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attrs) {
		if (attrs != null) {
			// In a layout editor preview there may be no app context, so the view's own context is
			// kept for getContext.
			if (view.isInEditMode()) { viewContext = new WeakReference<Context>(view.getContext()); }
			PPTheme theme = currentTheme();

			// The TypedArray is recycled right after reading, so every value is copied out before
			// that call.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
			String themePrefix = a.getString(R.styleable.View_theme_prefix);
			String backgroundColorKey = a.getString(R.styleable.View_background_color);
			String textColorKey = a.getString(R.styleable.View_text_color);
			String fontKey = a.getString(R.styleable.View_font_typeface);
			String fontSizeKey = a.getString(R.styleable.View_font_size);
			boolean autoFit = a.getBoolean(R.styleable.View_auto_fit_max_lines, false);
			a.recycle();

			if (themePrefix != null) {
				backgroundColorKey = (backgroundColorKey != null) ? backgroundColorKey : themePrefix + ".BackgroundColor";
				textColorKey = (textColorKey != null) ? textColorKey : themePrefix + ".TextColor";
				fontKey = (fontKey != null) ? fontKey : themePrefix + ".Font";
				fontSizeKey = (fontSizeKey != null) ? fontSizeKey : themePrefix + ".FontSize";
			}

			if (view instanceof PPTextView) {
				PPTextView textView = (PPTextView) view;

				int textColor = theme.colorForKey(textColorKey);
				// An unthemed text color keeps whatever color the XML layout gave the view.
				if (textColor != PPColorUtils.PPColorNotSpecified) { textView.setTextColor(textColor); }

				textView.autoFit(autoFit);

				// fontSize is the scaled size or 0: a missing key yields default 0, and
				// fontSizeForKey keeps 0 because it substitutes the same default for values below
				// 1.
				float fontSize =  (fontSizeKey != null) ? theme.fontSizeForKey(fontSizeKey, 0) : 0;
				// When a size is themed, its raw value is passed as fontForKey's default size and
				// fontForKey scales it, e.g. FontSize 20 on a density 2.0 phone gives a 30-pixel
				// Font. A font key with no size yields a Font at 16 before scaling.
				Font font = (fontKey != null) ? theme.fontForKey(fontKey, (fontSize > 0) ? theme.floatForKey(fontSizeKey, DEFAULT_FONT_SIZE) : DEFAULT_FONT_SIZE) : null;
				if (font != null) { // assume font includes fontSize
					textView.setFont(font);
				} else if (fontSize > 0) { // assume font does not include fontSize
					textView.setFontSize(fontSize);
				}
			}

			// A background key resolving to not specified leaves the view's XML background
			// untouched.
			int backgroundColor = theme.colorForKey(backgroundColorKey);
			if (backgroundColor != PPColorUtils.PPColorNotSpecified) { setMaterialBackgroundColor(view, backgroundColor); }
		}
	}

	private Dictionary themeDict() {
		return themeDict;
	}

	/**
	 * The fixed metrics below are design sizes passed through scaleToDisplaySize, e.g. 4 becomes 4
	 * × 2.0 × 0.75 = 6 pixels on a density 2.0 phone.
	 */
	float actionsViewSpacing() {
		return scaleToDisplaySize(4.0f);
	}
	/**
	 * Returns the default when nothing in the key's chain resolves; a non-Boolean entry, such as a
	 * string, makes the cast throw ClassCastException.
	 */
	public boolean booleanForKey(String key, boolean defaultValue) {
		Boolean value = (Boolean)entryForKey(key);
		return (value!=null)?value:defaultValue;
	}
	/**
	 * Theme Button.CornerRadius in design units, default 0, so styleButtonWithName leaves corners
	 * alone unless the theme sets one.
	 */
	float buttonCornerRadius() {
		return scaleToDisplaySize(floatForKey("Button.CornerRadius", 0.0f));
	}
	/**
	 * 36 design units; documentButtonsSpace is half of this.
	 */
	float buttonHeight() {
		return scaleToDisplaySize(36.0f);
	}
	float buttonSpacing() {
		return scaleToDisplaySize(16.0f);
	}
	/**
	 * 130 design units, scaled like the other fixed metrics.
	 */
	public float buttonWidth() {
		return scaleToDisplaySize(130.0f);
	}
	/**
	 * Inflates the document action button layout, positions it with the given frame through
	 * ViewUtils, centers its text and applies the name-prefixed theme keys. Inflation needs an
	 * Activity context.
	 */
	public Button buttonWithName(String name, Rect buttonFrame, int defaultBackground) {
		Button button = (Button)inflateView(R.layout.document_actions_button, 0);
		ViewUtils.setViewFrame(button, buttonFrame);
		button.setGravity(Gravity.CENTER);
		styleButtonWithName(button, name, defaultBackground);
		return button;
	}
	/**
	 * Resolves a key to an int color and caches the outcome. A null key, or an entry that is
	 * missing or not a string, yields PPColorNotSpecified, and that result is cached too so later
	 * lookups of the same key skip entryForKey.
	 */
	public int colorForKey(String key) {
		if (key == null) { return PPColorUtils.PPColorNotSpecified; }
		Object result = colorCache().objectForKey(key);
		if (result != null) {
			// Cached values are the boxed Integers stored below.
			return (Integer)result;
		}
		result = entryForKey(key);

		int colorNumberResult = PPColorUtils.PPColorNotSpecified;
		// Only string entries are parsed; a number or any other type in the plist resolves to not
		// specified.
		if ((result != null) && String.class.isAssignableFrom(result.getClass())) {
			String normalizedResult = (String)result;
			// A trailing "Color" is stripped before parsing, so an entry such as "whiteColor" is
			// parsed as "white", while "#FF0000" passes through unchanged.
			if (normalizedResult.endsWith("Color")) {
				normalizedResult = normalizedResult.substring(0, normalizedResult.length() - 5);
			}
			colorNumberResult = PPColorUtils.colorFromString(normalizedResult);

		}
		// Caching by key holds only while the theme stays the same; setThemeDict swaps in a fresh
		// cache on each new load.
		colorCache().setObject(colorNumberResult, key);

		return colorNumberResult;
	}
	/**
	 * Same lookup with a caller default in place of PPColorNotSpecified; the cache still stores
	 * the unspecified marker, not the default.
	 */
	public int colorForKey(String key, int defaultColor) {
		int result = colorForKey(key);
		return (result == PPColorUtils.PPColorNotSpecified) ? defaultColor : result;
	}
	/**
	 * Screen density from the display metrics, computed once and cached. Without a context it
	 * returns 1.0 and caches nothing, so a later call that has a context still computes the real
	 * value.
	 */
	public float displayDensity() {
		if (displayDensity == null)
		{
			if(getContext() == null)
			{
				return 1.0f;
			}
			displayDensity = getContext().getResources().getDisplayMetrics().density;

      // On the listed model codes the density is multiplied by 0.8888, e.g. 2.0 becomes 1.7776;
      // the last model code is matched whatever the manufacturer.
      if ((isAmazonDevice() && (Build.MODEL.equals("KFSOWI") || Build.MODEL.equals("KFTT"))) ||
          Build.MODEL.equals("KFARWI")) {
        // Scale down the reported density on these Kindle Fire HD models
        PPLog.Log("Kindle Fire HD detected");
        displayDensity = displayDensity * 0.8888f;
      }

		}
		return displayDensity;
	}
	/**
	 * Phone/tablet factor that scaleToDisplaySize applies on top of density. It is fixed on the
	 * first call, even if isTablet later answers differently, for example once a context becomes
	 * available.
	 */
	public float displayScale() {
		if (displayScale == null) {
			displayScale = isTablet() ? 1.0f : 0.75f;
		}
		return displayScale;
	}
	/**
	 * Half of buttonHeight, i.e. 18 design units before scaling.
	 */
	float documentButtonsSpace() {
		return buttonHeight() * 0.5f;
	}
	float documentNameLabelHeight() {
		return scaleToDisplaySize(32.0f);
	}
	/**
	 * Lookup order for one key: the device form (key~phone or key~tablet), then the plain key,
	 * then each keysMap fallback in turn. Each fallback gets the same full lookup, so a fallback's
	 * own ~phone entry beats its plain one. The first non-null value wins; null means nothing in
	 * the chain is themed.
	 */
	public Object entryForKey(String key) {
		Object result = null;
		if (key != null) {
			// isPhone is evaluated on every lookup, so the suffix follows whatever context
			// getContext returns at that moment.
			String platformKey = isPhone() ? PPStringUtils.machineFormat("%s~phone", key) : PPStringUtils.machineFormat("%s~tablet", key);
			result = themeDict().objectForKey(platformKey);
			if (result == null) {
				result = themeDict().objectForKey(key);
			}
			if (result == null) {
				// Fallbacks are consulted only when both direct forms are absent; a stored false
				// or 0 is non-null, so it stops the search as a real value.
				Object fallbacks = keysMap().objectForKey(key);
				if (fallbacks != null) {
					ArrayList<String> fallbacksArray = (ArrayList<String>) fallbacks;
					for (int i = 0; i < fallbacksArray.size(); i++) {
						String fallbackKey = fallbacksArray.get(i);
						// Recursion applies the whole lookup to the fallback key, including that
						// key's own fallbacks.
						result = entryForKey(fallbackKey);
						if (result != null) { break; }
					}
				}
			}
		}
		return result;
	}
	/**
	 * Converts the resolved entry to float: strings are parsed, Integers widened and Floats
	 * returned as they are. A parse failure, a missing entry or any other type, Double included,
	 * yields defaultValue.
	 */
	public float floatForKey(String key, float defaultValue) {
		Object value = entryForKey(key);

		if (value instanceof String) {
			try {
				value = Float.parseFloat((String) value);
			} catch (Exception e) {
				value = null;
			}
		} else if (value instanceof Integer) {
			value = ((Integer) value).floatValue();
		}

		return (value instanceof Float)?(float)value:defaultValue;
	}
	public Font fontForKey(String key) {
		return fontForKey(key, DEFAULT_FONT_SIZE);
	}
	/**
	 * Builds or reuses the Font named by key, sized by the sibling key plus "Size", so
	 * "Toolbar.Font" reads "Toolbar.FontSize". The size is scaled first, so the cache key records
	 * the final pixel size, e.g. "Toolbar.Font:24.000000".
	 */
	public Font fontForKey(String key, float defaultSize) {
		float fontSize = fontSizeForKey(key + "Size", defaultSize);
		// A null Locale means no localization is applied, so the float always prints with a dot
		// and six decimals whatever the device language.
		String cacheKey = String.format((Locale) null, "%s:%f", key, fontSize);
		Font cachedFont = (Font)fontCache().objectForKey(cacheKey);
		if (cachedFont != null) { return cachedFont; }

		// With no font entry the default typeface is used at the themed size, and that result is
		// cached like any other.
		Font result = new Font(Typeface.DEFAULT, fontSize);

		Object fontName = entryForKey(key);
		if (fontName != null) {
            Typeface typeface = null;
            
            String fontNameExt = (String) fontName;
			// createFromAsset throws when the file cannot be used, so each attempt is wrapped and
			// the next extension is tried only while typeface is still null.
			try {
	            typeface = Typeface.createFromAsset(getContext().getAssets(), fontNameExt);
            } catch(Exception e) {
            }
            
            if (typeface == null)
            {
	            try {
		            typeface = Typeface.createFromAsset(getContext().getAssets(), fontNameExt + ".ttf");
	            } catch(Exception e) {
	            }
            }

            if (typeface == null)
            {
	            try {
		            typeface = Typeface.createFromAsset(getContext().getAssets(), fontNameExt + ".otf");
	            } catch(Exception e) {
		            PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontNameExt);
	            }
            }

			if (typeface == null)
			{
				// When no asset loads, a system sans-serif font stands in, made bold when the name
				// contains "Bold", e.g. "MyFont-Bold" gives Typeface.BOLD.
				result = new Font("Sans-Serif", (fontNameExt.contains("Bold")) ? Typeface.BOLD : Typeface.NORMAL, fontSize);
			}
			else
			{
				result = new Font(typeface, fontSize);
			}
		}
		// Fallback fonts are cached too, so the asset probes run once per key and size until the
		// next theme load.
		fontCache().setObject(result, cacheKey);
		return result;
	}
	/**
	 * Returns null when neither the key nor any fallback has an entry, letting callers keep a
	 * view's current font instead of the default font fontForKey would build.
	 */
	public Font fontForKeyIfItExists(String key, float defaultSize) {
		Object entry = entryForKey(key);
		return (entry == null) ? null : fontForKey(key, defaultSize);
	}
	/**
	 * Returns a size in pixels: values below 1, including a missing or unparseable entry, become
	 * defaultValue, which is then multiplied by fontScale and scaled to display size. For example
	 * FontSize 14 with FontScale 1.2 on a tablet of density 1.5 gives 14 × 1.2 × 1.5 × 1.0 = 25.2.
	 */
	public float fontSizeForKey(String key, float defaultValue) {
		float result = floatForKey(key, defaultValue);
		result = (result < 1.0f) ? defaultValue : result;
		return scaleToDisplaySize(result * fontScale);
	}
	float gridGutter() {
		return scaleToDisplaySize(36.0f);
	}
	/**
	 * The entry names a drawable resource; 0 comes back when no entry exists or the name matches
	 * no drawable.
	 */
	public int imageForKey(String key) {
		String resourcePath = (String)entryForKey(key);
		if (resourcePath == null) { return 0; }
		return imageForResourceName(resourcePath);
	}
	/**
	 * Any exception, such as one raised with a null context, is also turned into 0.
	 */
	public int imageForResourceName(String resourceName) {
		try {
			return getContext().getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
		} catch (Exception exception) {
			return 0;
		}
	}
	/**
	 * Strings are parsed with Integer.parseInt, so "3.5" gives the default, while a Float entry of
	 * 3.5 truncates to 3; any other type gives the default.
	 */
	public int intForKey(String key, int defaultValue) {
		Object value = entryForKey(key);

		if (value instanceof String) {
			try {
				value = Integer.parseInt((String) value);
			} catch (Exception e) {
				value = null;
			}
		} else if (value instanceof Float) {
			value = ((Float) value).intValue();
		}

		return (value instanceof Integer) ? (int) value : defaultValue;
	}
	/**
	 * Creates a Label on the current context and styles it by name, using height as the default
	 * font size.
	 */
	public Label labelWithName(String name, float height, int defaultBackground) {
		Label label = new Label(getContext());
		styleLabelWithName(label, name, height, defaultBackground);
		return label;
	}
	float outerGutter() {
		return scaleToDisplaySize(30.0f);
	}
	/**
	 * Maps font faces listed in the theme's "Content Fonts" dictionary to bundled asset files. The
	 * dictionary is read straight from themeDict, so no ~phone/~tablet variant or fallback
	 * applies, and faces whose asset does not exist are skipped.
	 */
	public void registerContentFonts() {
		Object contentFonts = themeDict().objectForKey("Content Fonts");
		if (contentFonts == null) { return; }
		Iterator entries = ((Dictionary)contentFonts).allKeys().iterator();
		while (entries.hasNext()) {
			String fontFace = (String)entries.next();
			String fontURL = (String)((Dictionary)contentFonts).objectForKey(fontFace);
			String fontFilePath = assetURLIfExists(fontURL);
			if (fontFilePath != null) {
                PPLog.Log("Rewriting font %s to %s", fontFace, fontFilePath);
                PPFileURLCache.addRewrite(".*\\.css", "local\\s*\\(\\s*(['\"])" + fontFace + "\\1\\s*\\)", "url('" + fontFilePath + "')");
			}
		}
	}
	/**
	 * Density only, with no phone/tablet factor; used for elevation and padding values.
	 */
	public float scaleToDisplayDensity(float size) {
		return size * displayDensity();
	}
	/**
	 * Design size to pixels as size × density × displayScale, e.g. 16 on a phone at density 3.0
	 * becomes 36.
	 */
	public float scaleToDisplaySize(float size) {
		return scaleToDisplayDensity(size) * displayScale();
	}
	/**
	 * Locks the activity to portrait or landscape when the theme value matches either word in any
	 * case; any other or missing value leaves the current request alone. An IllegalStateException
	 * from setRequestedOrientation is caught and ignored, leaving the orientation as it was.
	 */
	public void setOrientation(Activity activity, String lockOrientationKey) {
		String orientation = currentTheme().stringForKey(lockOrientationKey, "");
        try {
            if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }catch(IllegalStateException e) {

        }
	}
	/**
	 * Settings background, which keysMap falls back to SecondaryBackgroundColor when not themed
	 * directly.
	 */
	public int settingsBackgroundColor() {
		return colorForKey("Settings.BackgroundColor");
	}
	/**
	 * Themed link color or defaultLinkColor; the keysMap chain first tries
	 * Settings.Title.TextColor and then Settings.TextColor.
	 */
	public int settingsLinkTextColor() {
		int result = colorForKey("Settings.LinkTextColor");
		if (result == PPColorUtils.PPColorNotSpecified) { result = defaultLinkColor(); }
		return result;
	}
	/**
	 * Falls back to the contrast color for the settings background when no settings text color
	 * resolves.
	 */
	public int settingsTextColor() {
		int result = colorForKey("Settings.TextColor");
		if (result == PPColorUtils.PPColorNotSpecified) { result = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor()); }
		return result;
	}
	/**
	 * A missing entry returns defaultValue; a non-string entry makes the cast throw
	 * ClassCastException.
	 */
	public String stringForKey(String key, String defaultValue) {
		String value = (String)entryForKey(key);
		return (value!=null)?value:defaultValue;
	}
	/**
	 * Applies font, colors, elevation, caps and shape to a button from keys prefixed with name.
	 * The background is the themed color, else defaultBackground, else light gray, and the text
	 * color defaults to the contrast color for that final background.
	 */
	public void styleButtonWithName(Button button, String name, int defaultBackground) {
        String themeEntryWithSuffix;
		Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", name));
		button.setTypeface(font.typeface);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

		// Starting value only; a themed name.BackgroundColor overrides it below.
		int backgroundColor = (defaultBackground == PPColorUtils.PPColorNotSpecified) ? Color.LTGRAY : defaultBackground;

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.BackgroundColor", name);
		int bgColor = colorForKey(themeEntryWithSuffix);
		if (bgColor != PPColorUtils.PPColorNotSpecified) { backgroundColor = bgColor; }

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.OutlineColor", name);
		int outlineColor = colorForKey(themeEntryWithSuffix);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.TextColor", name);
		int textColor = colorForKey(themeEntryWithSuffix);
		if (textColor == PPColorUtils.PPColorNotSpecified) { textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		// Give buttons without elevation a default one
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && button.getElevation() == 0) {
			button.setElevation(scaleToDisplayDensity(4));
		}

        // Caps default to on when neither name.AllCaps nor its fallbacks set a value.
        button.setAllCaps(booleanForKey(PPStringUtils.machineFormat("%s.AllCaps", name), true));

        GradientDrawable drawable = setMaterialBackgroundColor(button, backgroundColor);

        // Outline and corners apply only when the background is a GradientDrawable that can carry
        // them; a plain color background gets neither.
        if (drawable != null) {
        	if (outlineColor != PPColorUtils.PPColorNotSpecified) {
                drawable.setStroke(1, outlineColor);
            } else {
        	    // Width 0 clears any outline left from earlier styling of the same drawable.
        	    drawable.setStroke(0, 0);
            }

        	float cornerRadius = buttonCornerRadius();
	        // A zero radius leaves the drawable's existing corners in place.
	        if (cornerRadius != 0) {
		        drawable.setCornerRadius(cornerRadius);
	        }
        }

		button.setTextColor(textColor);

		// The highlight color is derived from the background rather than themed separately.
		button.setHighlightColor(PPColorUtils.highlightColorForColor(backgroundColor));

        // Drops the extra top and bottom font padding that a TextView adds by default.
        button.setIncludeFontPadding(false);
	}
	public void styleFullscreenImageView(ImageViewController fullscreenImage) {
		fullscreenImage.setBackgroundColor(PPTheme.currentTheme().colorForKey("ImageViewer.BackgroundColor", Color.BLACK));
		fullscreenImage.setCaptionOverlaysImage(PPTheme.currentTheme().booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));
		fullscreenImage.setShowsPositionIndicator(PPTheme.currentTheme().booleanForKey("ImageViewer.Position.Show", true));

		if (!PPTheme.currentTheme().booleanForKey("ImageViewer.Caption.Show", true)) {
			fullscreenImage.captionLabel().setBackgroundColor(Color.TRANSPARENT);
			fullscreenImage.captionLabel().setTextColor(Color.TRANSPARENT);
		} else {
			int color = PPTheme.currentTheme().colorForKey("ImageViewer.Caption.BackgroundColor");
			if (color != PPColorUtils.PPColorNotSpecified) { fullscreenImage.captionLabel().setBackgroundColor(color); }
			fullscreenImage.captionLabel().setTextColor(PPTheme.currentTheme().colorForKey("ImageViewer.Caption.TextColor", Color.WHITE));
			Font font = PPTheme.currentTheme().fontForKeyIfItExists("ImageViewer.Caption.Font", 16f);
			if (font != null) { fullscreenImage.captionLabel().setFont(font); }
			// Caption lines default to 2 on phones and 5 on tablets.
			fullscreenImage.captionLabel().setMaxLines(PPTheme.currentTheme().intForKey("ImageViewer.Caption.NumberOfLines", isPhone() ? 2 : 5));
		}

		if (!PPTheme.currentTheme().booleanForKey("ImageViewer.Copyright.Show", true)) {
			fullscreenImage.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
			fullscreenImage.copyrightLabel().setTextColor(Color.TRANSPARENT);
		} else {
			fullscreenImage.copyrightLabel().setBackgroundColor(PPTheme.currentTheme().colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
			fullscreenImage.copyrightLabel().setTextColor(PPTheme.currentTheme().colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));
			Font font = PPTheme.currentTheme().fontForKeyIfItExists("ImageViewer.Copyright.Font", 12f);
			if (font != null) { fullscreenImage.copyrightLabel().setFont(font); }
		}
	}

	/**
	 * Styles a label by name: text color from name.TextColor or the contrast color for
	 * defaultBackground, a transparent background, the name.Font font with height as its default
	 * size, and one line ending in an ellipsis.
	 */
	public void styleLabelWithName(Label label, String name, float height, int defaultBackground) {
		int calculatedDefaultFontColor = PPColorUtils.textColorForBackgroundColor(defaultBackground);

		int foregroundColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
		int textColor = (foregroundColor != PPColorUtils.PPColorNotSpecified) ? foregroundColor : calculatedDefaultFontColor;

		label.setTextColor(textColor);

		label.setBackgroundColor(Color.TRANSPARENT);

		label.setFont(fontForKey(PPStringUtils.machineFormat("%s.Font", name), height));

		label.setGravity(4);

		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
	}
	/**
	 * Styles a search control from themeEntry.SearchControl.* keys. Background and selection
	 * colors are applied even when unspecified, while highlight colors are applied only when
	 * themed; title and result text default to contrast colors and to 1 and 2 lines.
	 */
	public void styleSearchControl(SearchControl searchControl, String themeEntry) {
		String themeEntryWithSuffix;
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.BackgroundColor", themeEntry);
		int backgroundColor = colorForKey(themeEntryWithSuffix);
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", themeEntry);
		int selectionBackgroundColor = colorForKey(themeEntryWithSuffix);
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.HighlightColor", themeEntry);
		int highlightColor = colorForKey(themeEntryWithSuffix);

		searchControl.setBackgroundColor(backgroundColor);
		// Assumes the search bar's background is a ColorDrawable, otherwise this cast throws; its
		// text color is the contrast color for that background.
		searchControl.searchBar().setTextColor(PPColorUtils.textColorForBackgroundColor(((ColorDrawable) searchControl.searchBar().getBackground()).getColor()));

		// 8 density pixels of top padding, e.g. 16 at density 2.0.
		int padding = (int) currentTheme().scaleToDisplayDensity(8);
		searchControl.searchBar().setPadding(0, padding, 0, 0);


		searchControl.setResultBackgroundColor(backgroundColor);
		searchControl.setSelectedResultBackgroundColor(selectionBackgroundColor);

		// Only override non default highlight colors
		if (highlightColor != PPColorUtils.PPColorNotSpecified) {
			searchControl.setHighlightColor(highlightColor);
			searchControl.setActiveHighlightColor(highlightColor);
		}

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.ShowTitle", themeEntry);
		// A missing ShowTitle means page titles are shown; a non-Boolean entry makes the cast
		// throw.
		Boolean showTitle = (Boolean) entryForKey(themeEntryWithSuffix);
		if(showTitle == null) {
			showTitle = true;
		}
		searchControl.setShowPageTitles(showTitle);

		// The search icon is padded 10 left, 20 top, 30 right and 20 bottom pixels, so it grows by
		// 40 in each dimension.
		Drawable searchDrawable = padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20, Color.parseColor("#0000FFFF"));

		searchControl.setSearchIconImage(searchDrawable);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.Title.TextColor", themeEntry);
		int titleTextColor = colorForKey(themeEntryWithSuffix);
		if (titleTextColor == PPColorUtils.PPColorNotSpecified) { titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.Title.NumberOfLines", themeEntry);
		int titleNumberOfLines = intForKey(themeEntryWithSuffix, 1);

		searchControl.titleLabel().setTextColor(titleTextColor);
		// Single-line mode is used only when exactly one line is allowed; setMaxLines sets the cap
		// for larger counts.
		searchControl.titleLabel().setSingleLine(titleNumberOfLines == 1);
		searchControl.titleLabel().setMaxLines(titleNumberOfLines);
		searchControl.titleLabel().setEllipsize(TextUtils.TruncateAt.END);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.TextColor", themeEntry);
		int textTextColor = colorForKey(themeEntryWithSuffix);
		if (textTextColor == PPColorUtils.PPColorNotSpecified) { textTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SearchControl.NumberOfLines", themeEntry);
		int textNumberOfLines = intForKey(themeEntryWithSuffix, 2);

		searchControl.resultLabel().setTextColor(textTextColor);
		searchControl.resultLabel().setSingleLine(textNumberOfLines == 1);
		searchControl.resultLabel().setMaxLines(textNumberOfLines);
		searchControl.resultLabel().setEllipsize(TextUtils.TruncateAt.END);
	}


	/**
	 * Styles one settings row. Dividers show only when themeScope.BorderColor is themed, with the
	 * top divider only on row 0 and the bottom divider on every row, so adjacent rows get one line
	 * between them. Selected rows color the whole view; other rows color only the text label.
	 */
	public void styleSettingsMenuItems(SettingsListItem theView, boolean isSelectable, boolean isSelected, String themeScope, int rowIndex) {
		PPTheme theme = currentTheme();

		theView.setLabelFont(theme.fontForKey(PPStringUtils.machineFormat("%s.Font", themeScope)));

		int backgroundColor = theme.colorForKey("Settings.BackgroundColor");
		int selectionBackgroundColor = theme.colorForKey("Settings.SelectionBackgroundColor");
		int colorFromTheme = theme.colorForKey(PPStringUtils.machineFormat("%s.TextColor", themeScope));
		int borderColorFromTheme = theme.colorForKey(PPStringUtils.machineFormat("%s.BorderColor", themeScope));

		if (borderColorFromTheme != PPColorUtils.PPColorNotSpecified) {
			theView.setTopDividerColor(borderColorFromTheme);
			theView.showTopDivider(rowIndex == 0);
			theView.setBottomDividerColor(borderColorFromTheme);
			theView.showBottomDivider(true);
		} else {
			theView.showTopDivider(false);
			theView.showBottomDivider(false);
		}

		if (isSelectable && isSelected) {
			// Selected text always uses the contrast color for the selection background, ignoring
			// themeScope.TextColor.
			int textColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor);
			theView.setLabelTextColor(textColor);
			setMaterialBackgroundColor(theView, selectionBackgroundColor);
		} else {
			// Unselected text uses the scope's color, else settingsTextColor.
			int textColor = (colorFromTheme != PPColorUtils.PPColorNotSpecified) ? colorFromTheme : theme.settingsTextColor();
			theView.setLabelTextColor(textColor);
			setMaterialBackgroundColor(theView.textLabel(), backgroundColor);
		}
	}

	/**
	 * Styles the sound player from themeEntry.SoundPlayer.* keys. Background colors are set only
	 * when themed, each text and icon color falls back to the contrast color for its own
	 * background, and bundled playing-animation frames replace the player's images when present.
	 */
	public void styleSoundPlayer(SoundPlayerControl soundPlayer, String themeEntry) {
		String themeEntryWithSuffix;
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.BackgroundColor", themeEntry);
		int backgroundColor = colorForKey(themeEntryWithSuffix);
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.SelectionBackgroundColor", themeEntry);
		int selectionBackgroundColor = colorForKey(themeEntryWithSuffix);
		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageBackgroundColor", themeEntry);
		int activePageBackgroundColor = colorForKey(themeEntryWithSuffix);

		if (backgroundColor != PPColorUtils.PPColorNotSpecified) { soundPlayer.setBackgroundColor(backgroundColor); }
		if (selectionBackgroundColor != PPColorUtils.PPColorNotSpecified) { soundPlayer.setSelectedBackgroundColor(selectionBackgroundColor); }
		if (activePageBackgroundColor != PPColorUtils.PPColorNotSpecified) { soundPlayer.setActivePageBackgroundColor(activePageBackgroundColor); }

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.TextColor", themeEntry);
		int iconTextColor = colorForKey(themeEntryWithSuffix);
		if (iconTextColor == PPColorUtils.PPColorNotSpecified) { iconTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		soundPlayer.setIconColor(iconTextColor);


		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageTextColor", themeEntry);
		int iconActiveTextColor = colorForKey(themeEntryWithSuffix);
		// Derived from the active page background rather than the main background.
		if (iconActiveTextColor == PPColorUtils.PPColorNotSpecified) { iconActiveTextColor = PPColorUtils.textColorForBackgroundColor(activePageBackgroundColor); }
		soundPlayer.setActivePageTextColor(iconActiveTextColor);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.Font", themeEntry);
		// Default sizes are 18 for the title and 15 for the artist, both before display scaling.
		Font titleLabelFont = fontForKey(themeEntryWithSuffix, 18);
		soundPlayer.titleLabel().setFont(titleLabelFont);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.TextColor", themeEntry);
		int titleLabelTextColor = colorForKey(themeEntryWithSuffix);
		if (titleLabelTextColor == PPColorUtils.PPColorNotSpecified) { titleLabelTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		soundPlayer.titleLabel().setTextColor(titleLabelTextColor);


		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.Font", themeEntry);
		Font artistLabelFont = fontForKey(themeEntryWithSuffix, 15);
		soundPlayer.artistLabel().setFont(artistLabelFont);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.TextColor", themeEntry);
		int artistLabelTextColor = colorForKey(themeEntryWithSuffix);
		if (artistLabelTextColor == PPColorUtils.PPColorNotSpecified) { artistLabelTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor); }

		soundPlayer.artistLabel().setTextColor(artistLabelTextColor);


		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.SoundPlayer.PlayingAnimationColor", themeEntry);
		int playingAnimationColor = colorForKey(themeEntryWithSuffix);
		// The playing animation color defaults to the contrast color for the selection background.
		if (playingAnimationColor == PPColorUtils.PPColorNotSpecified) { playingAnimationColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor); }
		soundPlayer.setPlayingAnimationColor(playingAnimationColor);

		// Frames are looked up as drawables named playing-animation1, playing-animation2 and so
		// on.
		Bitmap[] customImages = animationImages("playing-animation");
		if (customImages != null) {
			soundPlayer.setPlaybackImages(customImages);
		}
	}
	/**
	 * A Switch is a TextView, so it is styled by name like any other text view, with the default
	 * font size.
	 */
	public void styleSwitch(Switch theSwitch, String themeEntry) {
		styleTextViewWithName(theSwitch, themeEntry);
	}


	/**
	 * Styles the pull-to-refresh label for the pull state: default font size 16, a background
	 * defaulting to black, and text from the themed color or a color readable on that background.
	 * A null label is ignored.
	 */
	public void styleTableOfContentsRefresh(Label theLabel){
		if(theLabel == null){
			return;
		}
		String themeEntryWithSuffix = "";

		themeEntryWithSuffix = "TableOfContents.PullToRefresh.Label.PullToRefresh.Font";
		Font labelFont = fontForKey(themeEntryWithSuffix, 16);
		theLabel.setFont(labelFont);


		themeEntryWithSuffix = "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh";
		int backgroundColor = colorForKey(themeEntryWithSuffix, Color.BLACK);

		themeEntryWithSuffix = "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor";
		int textColor = colorForBackgroundColor(colorForKey(themeEntryWithSuffix), backgroundColor);

		theLabel.setBackgroundColor(backgroundColor);
		theLabel.setTextColor(textColor);
	}

	/**
	 * Styles a TextView by name at the default font size. Text color comes from name.TextColor or
	 * the contrast color for name.BackgroundColor, yet the view's own background is made
	 * transparent, so the themed background only steers the contrast choice.
	 */
	public void styleTextViewWithName(TextView label, String name) {

		int textColor = PPColorUtils.PPColorNotSpecified;

		int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", name));
		int calculatedDefaultFontColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);

		String themeEntryWithSuffix = PPStringUtils.machineFormat("%s.TextColor", name);
		int colorFromTheme = colorForKey(themeEntryWithSuffix);

		textColor = (colorFromTheme != PPColorUtils.PPColorNotSpecified) ? colorFromTheme : calculatedDefaultFontColor;

		label.setTextColor(textColor);

		label.setBackgroundColor(Color.TRANSPARENT);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.Font", name);

		Font font = fontForKey(themeEntryWithSuffix);
		label.setTypeface(font.typeface);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	/**
	 * Variant with a caller-given default size and background; the background only feeds the
	 * contrast color and the view itself is made transparent.
	 */
	public void styleTextViewWithName(TextView label, String name, float size, int defaultBackgroundColor) {

		int calculatedDefaultFontColor = PPColorUtils.textColorForBackgroundColor(defaultBackgroundColor);

		String themeEntryWithSuffix = PPStringUtils.machineFormat("%s.TextColor", name);
		int textColor = colorForKey(themeEntryWithSuffix);
		if (textColor == PPColorUtils.PPColorNotSpecified) { textColor = calculatedDefaultFontColor; }

		label.setTextColor(textColor);

		label.setBackgroundColor(Color.TRANSPARENT);

		themeEntryWithSuffix = PPStringUtils.machineFormat("%s.Font", name);
		Font font = fontForKey(themeEntryWithSuffix, size);
		label.setTypeface(font.typeface);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	/**
	 * 20 design units; tocIconMargin reuses the same value.
	 */
	float tocGutter() {
		return scaleToDisplaySize(20.0f);
	}
	float tocIconMargin() {
		return tocGutter();
	}
	/**
	 * Themeable TableOfContents.IconSize, default 30, scaled to display size.
	 */
	float tocIconSize() {
		return scaleToDisplaySize(floatForKey("TableOfContents.IconSize", 30));
	}
	/**
	 * Reads the toolbar_height dimension in pixels as a float, without rounding and without the
	 * theme's display scaling.
	 */
	public float toolbarHeight() {
		return getContext().getResources().getDimension(R.dimen.toolbar_height);
	}
	float upperGutter() {
		return scaleToDisplaySize(16.0f);
	}
}
