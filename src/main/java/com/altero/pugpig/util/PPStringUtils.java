/*
 * Static helpers for the app's strings, several of which share state or call each other. Resource
 * ids are turned into entry names by stringName, which also records the last name in
 * lastStringRes; get, getCharSequence, setHTML and the indexed lookup then use that name as a key
 * for StringUtils.getLocalizedString. userFormat uses lastStringRes to say which resource held a
 * broken format pattern. The rest parse Pugpig property strings, compare version strings, format
 * relative times and durations, set HTML text on views and parse numbers with defaults.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PPStringUtils {

    /**
     * Millisecond units used by getShortDurationString; YEAR is a flat 365 days and ignores leap
     * years.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private static final long DAY = HOUR * 24;
    private static final long YEAR = DAY * 365;

    /**
     * Written by every stringName call and read only by userFormat's error report, so it names
     * whichever resource was looked up last, on any thread.
     */
    private static String lastStringRes = "";



    /**
     * Returns the resource entry name of id, or "" when there is no application context or the id
     * is unknown, and records the result in lastStringRes.
     */
    @NonNull
    public static String stringName(@StringRes int id) {
        String stringName = "";
        if (com.altero.pugpig.app.Application.context() != null) {
            try {
                stringName = com.altero.pugpig.app.Application.context().getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException notFoundException) {
                // Unknown resource id: fall back to an empty name.
            }
        }
        lastStringRes = (stringName != null) ? stringName : "";
        return lastStringRes;
    }

    /**
     * Builds JSON text from a Dictionary. Values that are themselves Dictionary objects are
     * replaced, in the map returned by map(), with JSONObjects built from their maps. Only this
     * first level is converted before the whole map is wrapped in a JSONObject.
     */
    static String JSONStringFromDictionary(Dictionary dictionary) {
        HashMap map = dictionary.map();
        String key;
        Iterator it = map.keySet().iterator();

        while(it.hasNext()){
            key = (String) it.next();
            Object value = map.get(key);

            if (value instanceof Dictionary) {
                map.put(key, new JSONObject(((Dictionary) value).map()));
            }
        }

        return new JSONObject(map).toString();
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of string as lowercase hex. The digest has 16 bytes and
     * each one is written as two hex digits, so the result has 32 characters.
     */
    public static String MD5DigestStringFromString(String string) {
        String result = "";
        byte[] digestData = DataUtils.MD5Digest(StringUtils.stringDataUsingEncoding(string, "UTF-8"));
        StringBuilder sb = new StringBuilder(32);
        // The loop runs 32 / 2 = 16 times, once per digest byte; machineFormat keeps the hex
        // digits free of locale effects.
        for (int i = 0; i < 32 / 2; ++i)
            sb.append(PPStringUtils.machineFormat("%02x", digestData[i]));
        result = sb.toString();
        return result;
    }

    /**
     * Parses a semicolon-separated list of name:value pairs into a dictionary.
     * @param propertyString the property string, may be null
     * @return the parsed dictionary, or null if propertyString is null
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String propertyString) {

        Dictionary dictionary = null;


        if (propertyString != null) {
            dictionary = new Dictionary();
            // For example "Title: 'Hello' ; Flag" splits into "Title: 'Hello' " and " Flag". These
            // give title -> Hello and flag -> "".
            ArrayList<String> pps = StringUtils.componentsSeparatedByString(propertyString, ";");

            for (String pp : pps) {
                //
                //   Name-value pairs are separated with colon
                //
                //   Lines without the name-value pattern will be assigned a name, with an empty value
                //
                String[] vals = _colonSplit.split(pp, 2);

                if (vals != null && vals.length > 0) {
                    //
                    //  Never store a NULL key
                    //
                    String key = vals[0].length() > 0 ? vals[0] : null;
                    if (key != null) {
                        // Keys are lowercased with the default locale and then trimmed, so lookups
                        // must use lowercase keys.
                        key = StringUtils.stringByTrimmingWhitespaceCharacters(key.toLowerCase(Locale.getDefault()));
                        // A segment with no colon stores an empty value rather than null.
                        // Otherwise the value is trimmed before its quotes are removed, so spaces
                        // outside the quotes are dropped and spaces inside them are kept.
                        String value = (vals.length == 1) ? "" : stripWrappingQuotes(StringUtils.stringByTrimmingWhitespaceCharacters(vals[1]));
                        // setObject takes the value first and the key second; a repeated key is
                        // passed to setObject again with the later value.
                        dictionary.setObject(value, key);
                    }
                }


            }
        }
        return dictionary;
    }
    /**
     * Removes one pair of matching quotes, single or double, from both ends. For example 'a' gives
     * a and "a" gives a, but 'a" and a lone ' are returned unchanged.
     */
    private static String stripWrappingQuotes(String val) {

        if (val == null || val.length() < 2) {
            return val;
        }
        else if (val.startsWith("'") && val.endsWith("'")){
            return val.substring(1, val.length() -1);
        }
        else if (val.startsWith("\"") && val.endsWith("\"")){
            return val.substring(1, val.length() -1);
        }


        return val;
    }



    /**
     * Declared after the methods that use it but still initialized with the class, before any
     * static method can run.
     */
    private static final Pattern _colonSplit = Pattern.compile(":");

    /**
     * Resolves the id to its entry name and looks that name up as a localized key. It never
     * returns null and gives "" when nothing is found.
     */
    @NonNull
    public static String get(@StringRes int id) {
        return getLocalizedString(stringName(id), "");
    }

    @NonNull
    public static CharSequence getCharSequence(@StringRes int id) {
        return getLocalizedCharSequence(stringName(id), "");
    }


    @NonNull
    private static String getLocalizedString(String key, String defaultValue) {
        String result = StringUtils.getLocalizedString(key, defaultValue);
        return (result != null) ? result : "";
    }

    /**
     * Both overloads return a String; the key is looked up as it stands, not as a resource id.
     */
    public static CharSequence getLocalizedCharSequence(String key) {
        return getLocalizedString(key, "");
    }

    public static CharSequence getLocalizedCharSequence(String key, String defaultString) {
        return getLocalizedString(key, defaultString);
    }

    /**
     * Builds the key "<entryName>_<index>"; for an entry named tab_title and index 2 it looks up
     * "tab_title_2".
     */
    public static String getLocalizedStringIndexed(@StringRes int id, Object index) {
        return getLocalizedString(PPStringUtils.machineFormat("%s_%s", stringName(id), index), "");
    }

    /**
     * Views that are not TextViews are ignored.
     */
    public static void setTextView(@StringRes int id, View view) {
        if (view instanceof TextView) {
            ((TextView)view).setText(get(id));
        }
    }



    /**
     * Hides the view when the localized text is empty, as setLocalizedHTML does.
     */
    public static void setHTML(@StringRes int id, @NonNull TextView view) {
        setLocalizedHTML(stringName(id), view);
    }

    /**
     * When autoHide is set, the view is shown or hidden according to whether the localized text is
     * empty. The text is then applied even when it is empty.
     */
    private static TextView setHTML(String key, TextView view, boolean autoHide) {
        String html = getLocalizedString(key, "");

        if (autoHide) {
            view.setVisibility((html.isEmpty()) ? View.GONE : View.VISIBLE);
        }

        return setHTML(view, html);
    }
    /**
     * A null html leaves the view untouched and it is returned as is.
     */
    public static TextView setHTML(TextView view, String html) {
        if  (html != null) {
            // The low four bits are the web, email, phone and map link flags, so 15 means all of
            // them are set.
            int linkFlags = view.getAutoLinkMask() & 0xf;
            // Only when all four flags are set and the text has an anchor is auto-linking switched
            // off, so that the anchors are the links.
            if (linkFlags == 15 && html.toLowerCase().contains("<a ")) {
                // Given we have some html which contains anchors, don't automatically linkify the text
                view.setAutoLinkMask(0);
            }

            view.setText(processIfHTML(html));
            // Without this movement method, links in the spanned text would be shown but could not
            // be clicked.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }


    /**
     * Only text that begins exactly with "<html" (case-sensitive, no leading spaces) is parsed as
     * HTML; anything else is wrapped as plain text.
     */
    public static Spanned processIfHTML(String string) {
        if ((string != null) && (string.startsWith("<html"))) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Add extra spacing after list items on API levels below 24
                string = string.replace("</li>", "<br><br></li>");
            }

            return DeprecatedUtils.fromHtml(string);
        } else {
            return new SpannableString(string);
        }
    }

    public static TextView setLocalizedHTML(String key, TextView view) {
        return setLocalizedHTML(getLocalizedCharSequence(key), view);
    }

    /**
     * The visibility is set before the text, so empty text leaves the view GONE.
     */
    public static TextView setLocalizedHTML(CharSequence cs, TextView view) {
        view.setVisibility((TextUtils.isEmpty(cs)) ? View.GONE : View.VISIBLE);
        return setHTML(view, cs.toString());
    }

    public static Size stringSizeWithFont(String string, Font font, Size maximumSize) {
        return StringUtils.stringSizeWithFont(string, font, maximumSize);
    }

    /**
     * Measures the label's own text with no size limit, using Integer.MAX_VALUE in both
     * directions.
     */
    public static Size stringSizeWithLabel(Label label) {
        return StringUtils.stringSizeWithLabel(label.getText(), label, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    public static Size stringSizeWithLabel(String string, Label label, Size maximumSize) {
        return StringUtils.stringSizeWithLabel(string, label, maximumSize);
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * An empty string is neither null nor whitespace by isWhitespace's rules, so
     * isNullOrWhitespace("") is false.
     */
    public static boolean isNullOrWhitespace(String string) {
        return string == null || isWhitespace(string);
    }

    /**
     * True only for a non-empty string made wholly of whitespace characters.
     */
    private static boolean isWhitespace(String string){
        int length = string.length();
        if(length > 0){
            for(int i=0;i<length;i++){
                if(!Character.isWhitespace(string.charAt(i))){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns -1, 0 or 1. Characters other than digits and dots are removed first, so "v2.1-beta"
     * is treated as "2.1". For "1.2.10" against "1.2.9" the first two parts match and 10 is
     * compared with 9, giving 1.
     */
    public static int versionCompare(String version1, String version2) {
        String[] vals1 = version1.replaceAll("[^0-9.]", "").split("\\.");
        String[] vals2 = version2.replaceAll("[^0-9.]", "").split("\\.");
        int i = 0;
        // Parts are compared as strings while they match, so "01" and "1" count as different and
        // are then compared as numbers.
        while(i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Integer.valueOf throws NumberFormatException on an empty part, such as the one
            // "1..2" produces.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // otherwise the version with more components is the greater one
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Builds a relative time label. The age in milliseconds is loaded into a Calendar, so
     * DAY_OF_YEAR - 1 is the whole number of days and HOUR_OF_DAY and MINUTE are the remainder.
     * These readings are taken in UTC.
     */
    public static String getRelativeStringSince(long timeOfEvent) {

        // The event and now calendars use the default time zone. The event calendar also supplies
        // the day, month, year and clock time shown in the labels.
        Calendar eventCalendar = Calendar.getInstance();
        eventCalendar.setTime(new Date(timeOfEvent));

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date(Calendar.getInstance().getTimeInMillis()));

        long nowTime = nowCalendar.getTimeInMillis();
        long eventTime = eventCalendar.getTimeInMillis();

        // The age in milliseconds counts from the epoch. For example an age of 3 days and 2 hours
        // reads as DAY_OF_YEAR 4 and HOUR_OF_DAY 2.
        Calendar eventDiff = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        eventDiff.setTime(new Date(nowTime - eventTime));

        // The branches are checked in order: over 14 whole days, then 1 to 6 days, then 7 to 14
        // days, then hours, then minutes, then seconds.
        if (eventDiff.get(Calendar.DAY_OF_YEAR) - 1 > 14) {
            //  Over two weeks.
            return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_months,
                    eventDiff.get(Calendar.WEEK_OF_YEAR),
                    userFormat("%02d/%02d/%04d",
                            eventCalendar.get(Calendar.DAY_OF_MONTH),
                            eventCalendar.get(Calendar.MONTH) + 1,
                            eventCalendar.get(Calendar.YEAR)
                    )
            );
        } else if (eventDiff.get(Calendar.DAY_OF_YEAR) - 1 < 7 && eventDiff.get(Calendar.DAY_OF_YEAR) - 1 >= 1) {
            //  Up to a week
            return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_days,
                    eventDiff.get(Calendar.DAY_OF_YEAR) - 1,
                    eventDiff.get(Calendar.DAY_OF_YEAR) - 1
            );
        } else if (eventDiff.get(Calendar.DAY_OF_YEAR) - 1 >= 7 && eventDiff.get(Calendar.DAY_OF_YEAR) - 1 <= 14) {
            //  Between a week and two weeks.
            return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_weeks,
                    eventDiff.get(Calendar.DAY_OF_YEAR) / 7,
                    eventDiff.get(Calendar.DAY_OF_YEAR) / 7
            );
        } else if (eventDiff.get(Calendar.HOUR_OF_DAY) > 0 && eventDiff.get(Calendar.HOUR_OF_DAY) < 24) {
            //  Up to 24 hours.
            if (nowCalendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR) && nowCalendar.get(Calendar.DAY_OF_YEAR) == eventCalendar.get(Calendar.DAY_OF_YEAR)) {
                // For a same-day event more than an hour old, the plural quantity is the number of
                // hours. The argument is "1" for exactly one hour; otherwise it is the event's
                // clock time, such as "09:05".
                return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_hours,
                        eventDiff.get(Calendar.HOUR_OF_DAY),
                        (eventDiff.get(Calendar.HOUR_OF_DAY) == 1)
                            ?   userFormat("%d", eventDiff.get(Calendar.HOUR_OF_DAY))
                            :   userFormat("%02d:%02d", eventCalendar.get(Calendar.HOUR_OF_DAY), eventCalendar.get(Calendar.MINUTE))
                );
            } else {
                // Here the event fell on an earlier calendar day within the last day, and
                // DAY_OF_YEAR is 1, so the label reads as one day.
                return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_days,
                        eventDiff.get(Calendar.DAY_OF_YEAR),
                        eventDiff.get(Calendar.DAY_OF_YEAR)
                );
            }
        } else if (eventDiff.get(Calendar.MINUTE) > 0 && eventDiff.get(Calendar.MINUTE) < 60) {
            //  Up to 60 minutes
            return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.updated_minutes,
                    eventDiff.get(Calendar.MINUTE),
                    eventDiff.get(Calendar.MINUTE)
            );
        } else if (eventDiff.get(Calendar.SECOND) < 10) {
            // Under ten seconds, including an age of exactly zero, the text is the "now" string.
            return get(com.altero.pugpig.products.lib.R.string.pugpig_relative_date_now);
        } else {
            // Seconds are rounded down to tens, so an age of 37 seconds gives 30.
            return userFormat(get(com.altero.pugpig.products.lib.R.string.pugpig_relative_date_seconds_ago), 10 * (eventDiff.get(Calendar.SECOND) / 10));
        }
    }



    /**
     * Gives a compact age, such as 45 seconds -> "45s", 90 seconds -> "1m", 3 hours -> "3h" and
     * 400 days -> "1y". Each value is truncated by integer division. A time in the future gives
     * "1m".
     */
    public static String getShortDurationString(long pastTime) {
        long delta = System.currentTimeMillis() - pastTime ;
        if (delta < 0) {
            return userFormat("1m");
        } else if (delta < MINUTE) {
            return userFormat("%ds", delta / SECOND);
        } else if (delta < HOUR) {
            return userFormat("%dm", delta / MINUTE);
        } else if (delta < DAY) {
            return userFormat("%dh", delta / HOUR);
        } else if (delta < YEAR) {
            return userFormat("%dd", delta / DAY);
        } else {
            return userFormat("%dy", delta / YEAR);
        }
    }

    /**
     * Treats time as a length in milliseconds. It reads that length as a date and compares its
     * calendar fields with those of the epoch, both in the default time zone.
     */
    public static String getDurationString(long time) {

        Calendar epoch = Calendar.getInstance();
        epoch.setTimeInMillis(0);

        int epochDay = epoch.get(Calendar.DAY_OF_YEAR);
        int epochMonth = epoch.get(Calendar.MONTH);
        int epochYear = epoch.get(Calendar.YEAR);

        Calendar diff = Calendar.getInstance();
        diff.setTimeInMillis(time);

        int day = diff.get(Calendar.DAY_OF_YEAR);
        int month = diff.get(Calendar.MONTH);
        int year = diff.get(Calendar.YEAR);

        // Within the epoch's month, the result is counted in days; otherwise it is counted in
        // months.
        if (epochYear == year) {
            if (epochMonth == month) {
                return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.period_days,
                        day - epochDay, day - epochDay);
            } else {
                return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.period_months,
                        month - epochMonth, month - epochMonth);
            }
        } else {
            // Twelve months per year, from getLeastMaximum(MONTH) + 1. For example, month 2 of the
            // next year gives 2 + 1 * 12 = 14 months.
            int months = (month - epochMonth) + ((year - epochYear) * (epoch.getLeastMaximum(Calendar.MONTH) + 1));

            return com.altero.pugpig.app.Application.context().getResources().getQuantityString(com.altero.pugpig.products.lib.R.plurals.period_months,
                    months , months);
        }

    }


    /**
     * Formats in the device locale for text shown to users. An UnknownFormatConversionException is
     * reported with the last looked-up resource name, and the raw pattern is returned instead.
     */
    public static String userFormat(String format, Object... args) {
        try {
            return String.format(Locale.getDefault(), format, args);
        }
        catch(UnknownFormatConversionException e) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(
                    String.format(Locale.US, "String format ERROR: '%s' [Check resource: '%s'?]", format, lastStringRes));
            return format;
        }
    }
    // Formats with a fixed locale, for machine-readable output.
    public static String machineFormat(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Compiled on first use by removeUnwantedLeadingSlashes.
     */
    private static Pattern removeUnwantedLeadingSlashes;

    /**
     * Collapses two or more slashes at the start into one, so "///a/b" gives "/a/b". Later slashes
     * and a single leading slash are left alone.
     */
    public static String removeUnwantedLeadingSlashes(String fromString) {
        if (removeUnwantedLeadingSlashes == null) {
            removeUnwantedLeadingSlashes = Pattern.compile("^/{2,}");
        }
        return removeUnwantedLeadingSlashes.matcher(fromString).replaceFirst("/");
    }

    /**
     * Cuts at the last dot anywhere in the string, so "a.tar.gz" gives "a.tar" and ".hidden" gives
     * "". A null, an empty string or a string with no dot is returned unchanged.
     */
    public static String stringByRemovingFileExtension(String inputString) {
        if (inputString != null && !inputString.isEmpty()) {
            int extLoc = inputString.lastIndexOf('.');
            if (extLoc != -1) {
                return inputString.substring(0, extLoc);
            }
        }

        return inputString;
    }

    /**
     * Any parse failure, including a null value or a number outside the int range, returns
     * defaultValue.
     */
    public static int intFromString(String value, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(value);
        }
        catch(java.lang.Exception e) {
        }
        return result;
    }

    /**
     * As intFromString, but for long values.
     */
    public static long longFromString(String value, long defaultValue) {
        long result = defaultValue;
        try {
            result = Long.parseLong(value);
        }
        catch(java.lang.Exception e) {
        }
        return result;
    }
}
