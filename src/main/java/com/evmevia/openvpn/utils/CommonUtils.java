/*
 * Gathers stateless Android helpers: keyboard show and hide, slide and scale view animations, date
 * and duration formatting, string-to-number parsing, URL host and port splitting, file embedding
 * for VPN profiles, profile name de-duplication, and pulling an IP address and location out of
 * HTML. The only shared state is the static locale set through setLocale. Every
 * SimpleDateFormat-based method reads that locale, so calling setLocale first changes their month
 * names, weekday names and AM/PM markers. Many parsing helpers catch their exceptions and return a
 * fallback (0, empty string, null or a default) instead of throwing.
 */
package com.evmevia.openvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.evmevia.openvpn.R;
import com.evmevia.openvpn.openvpn.core.ProfileManager;
import com.evmevia.openvpn.openvpn.core.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Length in milliseconds of the parent-relative slides; the self-relative slides and the scale
     * animations use the shorter DEFAULT_ANIMATE_DURATION.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Locale for every SimpleDateFormat in this class. It is static, so one setLocale call affects
     * all later callers, and formatYearMonth also switches its pattern on it.
     */
    private static Locale sLocale = Locale.ENGLISH;

    public CommonUtils() {

    }

    /**
     * Call before formatting to change month and weekday names and AM/PM text; format24Hour
     * ignores it because it prints numbers only.
     */
    public static void setLocale(Locale locale) {
        sLocale = locale;
    }

    /**
     * Does nothing when no view in the activity has focus, since there is then no window token to
     * hide the keyboard from. HIDE_NOT_ALWAYS leaves open a keyboard that was shown with
     * SHOW_FORCED.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager input = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View current = activity.getCurrentFocus();
        if (current != null) {
            input.hideSoftInputFromWindow(current.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The view should already hold focus; SHOW_IMPLICIT lets the system decline the request.
     */
    public static void showKeyboard(View forcusView) {
        InputMethodManager imm = (InputMethodManager) forcusView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(forcusView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Flag 0 hides the keyboard however it was shown, unlike the Activity overload.
     */
    public static void hideKeyboard(View forcusView) {
        InputMethodManager imm = (InputMethodManager) forcusView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(forcusView.getWindowToken(), 0);

    }

    /**
     * Strips commas, parentheses, hyphens, underscores and spaces, so "(555) 123-4567" becomes
     * "5551234567"; other characters such as '+' or dots stay. Null or empty input returns null
     * rather than an empty string.
     */
    public static String formatPhoneNumber(String phoneNo) {
        if (TextUtils.isEmpty(phoneNo)) {
            return null;
        }

        return phoneNo.replaceAll(",", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "")
                .replaceAll("_", "").replaceAll(" ", "");
    }

    /**
     * Slides the view up from one parent height below into its laid-out place; the
     * TranslateAnimation arguments are fromX, toX, fromY, toY. No fill-after is set, so the view
     * ends where its layout puts it.
     */
    public static void animationBottomUp(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 1.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f);

        ta.setDuration(ANIMATION_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Reverse of animationBottomUp: moves the view from its place down by one parent height.
     * Without fill-after it jumps back when the animation ends, so a caller hiding the view must
     * change its visibility, for example in the listener overload.
     */
    public static void animationTopDown(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 1.00f);

        ta.setDuration(ANIMATION_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Same motion as the one-argument version; the listener gets start and end callbacks, the
     * usual place to change visibility.
     */
    public static void animationBottomUp(View animView, Animation.AnimationListener listener) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 1.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f);

        ta.setDuration(ANIMATION_DURATION);
        ta.setAnimationListener(listener);
        animView.startAnimation(ta);
    }

    /**
     * Same as animationTopDown; onAnimationEnd fires once the view has reached one parent height
     * below.
     */
    public static void animationTopDown(View animView, Animation.AnimationListener listener) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 1.00f);

        ta.setDuration(ANIMATION_DURATION);
        ta.setAnimationListener(listener);
        animView.startAnimation(ta);
    }

    /**
     * Enters from one parent height above (fromY -1.0) down to its place.
     */
    public static void animationShowFromTop(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.00f);

        ta.setDuration(ANIMATION_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Moves from its place up by one parent height, then jumps back because no fill-after is set.
     */
    public static void animationHideToTop(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, -1.0f);

        ta.setDuration(ANIMATION_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Used by the scale and self-relative slide animations, which are shorter than the 500 ms
     * parent slides.
     */
    private static final int DEFAULT_ANIMATE_DURATION = 200;

    /**
     * A scale factor of 1.0 means full size.
     */
    private static final float PERCENTAGE_FULL = 1.0f;
    private static final float PERCENTAGE_ZEROR = 0.0f;

    /**
     * Grows the view vertically from 10% of its height to full height, pivoting on its top-left
     * corner (RELATIVE_TO_SELF 0, 0), so it unrolls downward from the top edge. Width stays at 1.0
     * throughout.
     */
    public static void animationToShowBottom(View animView) {
        ScaleAnimation ta = new ScaleAnimation(PERCENTAGE_FULL, PERCENTAGE_FULL, 0.1f,
                PERCENTAGE_FULL, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Inverse of animationToShowBottom: shrinks the height to 10% toward the top edge. The view
     * returns to full size when the animation ends.
     */
    public static void animationToHideTop(View animView) {
        ScaleAnimation ta = new ScaleAnimation(PERCENTAGE_FULL, PERCENTAGE_FULL, PERCENTAGE_FULL,
                0.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Self-relative: starts one view width to the left (-1.0) and slides into place, so the
     * distance scales with the view, not its parent.
     */
    public static void animationShowFromLeft(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.00f,
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Slides from its place one view width to the left.
     */
    public static void animationHideToLeft(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * Mirror of animationShowFromLeft, entering from one view width to the right.
     */
    public static void animationShowFromRight(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    public static void animationHideToRight(View animView) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 1.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(DEFAULT_ANIMATE_DURATION);
        animView.startAnimation(ta);
    }

    /**
     * The caller's duration in milliseconds replaces the 200 ms default, and the listener reports
     * when the slide ends.
     */
    public static void animationShowFromRight(View animView, int duration,
                                              Animation.AnimationListener listener) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(duration);
        ta.setAnimationListener(listener);
        animView.startAnimation(ta);
    }

    public static void animationHideToRight(View animView, int duration,
                                            Animation.AnimationListener listener) {
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 1.00f, Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, 0.00f);
        ta.setDuration(duration);
        ta.setAnimationListener(listener);
        animView.startAnimation(ta);
    }

    /**
     * Reads the user's 12/24-hour system setting through the given context.
     */
    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Chooses format24Hour or format12Hour from the device setting. endDateMarkString is appended
     * in parentheses only when the end falls on another day of the month.
     */
    public static String formatTimeDuration(Context context, long time, long duration,
                                            String endDateMarkString) {
        if (is24HourFormat(context)) {
            return format24Hour(time, duration, endDateMarkString);
        } else {
            return format12Hour(time, duration, endDateMarkString);
        }
    }

    /**
     * Both ends are epoch milliseconds shown in the default time zone. For example, a start at
     * 23:30 plus 3,600,000 ms gives "23:30 - 00:30(mark)" because the day of the month differs.
     */
    public static String format24Hour(long time, long duration, String endDateMarkString) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(time);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(time + duration);

        // HOUR_OF_DAY runs 0 to 23, and %02d pads each field to two digits.
        String result = String.format("%02d:%02d - %02d:%02d", startTime.get(Calendar.HOUR_OF_DAY),
                startTime.get(Calendar.MINUTE), endTime.get(Calendar.HOUR_OF_DAY),
                endTime.get(Calendar.MINUTE));

        // If it goes into next day.
        if (startTime.get(Calendar.DAY_OF_MONTH) != endTime.get(Calendar.DAY_OF_MONTH)) {
            result = String.format("%s(%s)", result, endDateMarkString);
        }

        return result;
    }

    /**
     * Uses "hh:mm a" with sLocale, so 13:05 to 14:05 reads "01:05 PM - 02:05 PM"; next-day
     * detection works as in format24Hour. Any exception yields an empty string.
     */
    public static String format12Hour(long time, long duration, String endDateMarkString) {
        try {
            Date startDate = new Date(time);
            SimpleDateFormat startSdf = new SimpleDateFormat("hh:mm a", sLocale);
            String startTime = startSdf.format(startDate);

            Date endDate = new Date(time + duration);
            SimpleDateFormat endSdf = new SimpleDateFormat("hh:mm a", sLocale);
            String endTime = endSdf.format(endDate);

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);

            // If it goes into next day.
            if (cal.get(Calendar.DAY_OF_MONTH) != endCal.get(Calendar.DAY_OF_MONTH)) {
                return String.format("%s - %s(%s)", startTime, endTime, endDateMarkString);
            } else {
                return String.format("%s - %s", startTime, endTime);
            }
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * startTime is treated as a length in milliseconds, and leftover seconds are dropped. For
     * example, 5,430,000 ms is 5430 s, which gives hour 1 and minute 30, printed "1h 30m" when h
     * is "h" and m is "m". Hours are not capped at 24.
     */
    public static String formatDuration(long startTime, String h, String m) {
        long time = startTime / 1000;
        final int hour = (int) (time / 3600);
        final int min = (int) ((time % 3600) / 60);
        return String.format("%d%s %d%s", hour, h, min, m);
    }

    public static String getCurrentDate() {
        try {
            Date today = new Date();
            // Joins three separate formats: the full month name ("MMMMM"), the day without
            // padding, a comma, then the four-digit year.
            return String.format("%s %s, %s",
                    new SimpleDateFormat("MMMMM", CommonUtils.sLocale).format(today),
                    new SimpleDateFormat("d", CommonUtils.sLocale).format(today),
                    new SimpleDateFormat("yyyy", CommonUtils.sLocale).format(today));
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * formatString is a SimpleDateFormat pattern. An invalid pattern throws
     * IllegalArgumentException, which is caught and turned into an empty string.
     */
    public static String getCurrentTimeByFormat(String formatString) {
        try {
            Date today = new Date();
            return new SimpleDateFormat(formatString, CommonUtils.sLocale).format(today);
        } catch (Exception e) {

        }

        return "";
    }

    public static String getCurrentDayInWeek() {
        try {
            Date today = new Date();
            // Five 'E' letters give the full weekday name in sLocale.
            return new SimpleDateFormat("EEEEE", CommonUtils.sLocale).format(today);
        } catch (Exception e) {

        }

        return "";
    }

    public static String getCurrentDayOnly() {
        try {
            Date today = new Date();
            // Day of the month without a leading zero, 1 to 31.
            return new SimpleDateFormat("d", CommonUtils.sLocale).format(today);
        } catch (Exception e) {

        }

        return "";
    }

    public static String formatYearMonth(long milSeconds) {
        try {
            String formatString = "MM-yyyy";
            // Compared by reference, so the year-first pattern applies only when setLocale was
            // given this exact constant; every other locale gets month-first.
            if (sLocale == Locale.CHINESE) {
                formatString = "yyyy-MM";
            }

            Date curDate = new Date(milSeconds);
            return new SimpleDateFormat(formatString, CommonUtils.sLocale).format(curDate);
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Splits a second count into h:mm:ss. For example, 3725 gives 1 hour, 2 minutes and 5 seconds,
     * printed "01:02:05". Hours under 100 are padded to two digits; larger hours print in full.
     */
    public static String formatTimeFromSecond(int secondTime) {
        final int hour = secondTime / 3600;
        final int min = (secondTime % 3600) / 60;
        final int sec = secondTime % 60;

        if (hour < 100) {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%d:%02d:%02d", hour, min, sec);
        }
    }

    /**
     * An interrupt ends the wait early and is not rethrown, and the thread's interrupted flag
     * stays cleared.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (final InterruptedException ex) {

        }
    }

    public static boolean isSmallThanHoneyComb() {
        // True on API levels below 13 (HONEYCOMB_MR2).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static long toLong(String longString) {
        // isDigitsOnly rejects signs and spaces, so "-5" and " 7" give 0, as do null and empty
        // input. A digit string too large for long throws NumberFormatException and also yields 0.
        if (!TextUtils.isEmpty(longString) && TextUtils.isDigitsOnly(longString)) {
            try {
                return Long.parseLong(longString);
            } catch (NumberFormatException e) {

            }
        }

        return 0;
    }

    public static int toInt(String intString) {
        // Same rules as toLong within int range: "2147483648" overflows and returns 0.
        if (!TextUtils.isEmpty(intString) && TextUtils.isDigitsOnly(intString)) {
            try {
                return Integer.parseInt(intString);
            } catch (NumberFormatException e) {

            }
        }

        return 0;
    }

    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        int start = url.indexOf("://");
        int end = url.lastIndexOf(':');

        if (end < 0) {
            return url;
        }

        if (end <= start) {
            return url;
        }

        return url.substring(0, end);
    }

    public static int getPort(String url, int defPort) {
        if (TextUtils.isEmpty(url)) {
            return defPort;
        }

        int start = url.indexOf("://");
        int end = url.lastIndexOf(':');

        if (end < 0) {
            return defPort;
        }

        if (end <= start) {
            return defPort;
        }

        String port = url.substring(end + 1);
        try {
            return Integer.valueOf(port);
        } catch (NumberFormatException ex) {
            return defPort;
        }
    }

    public static String getMyAppDir(Context c) {
        // The path ends with a slash and sits under the app's private files directory; the
        // directory itself is not created here.
        return c.getFilesDir().getAbsolutePath() + "/cache/";
    }

    /**
     * Falls back to "V0.0.1" when the package manager cannot find this package.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "V0.0.1";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return versionName;
    }

    /**
     * Returns the first run of digits as a long, so "abc123def45" gives 123. No digits, null or
     * empty input, or a run too long for long (which fails in parseLong) all give 0.
     */
    public static long getNumbers(String content) {
        if (TextUtils.isEmpty(content)) {
            return 0;
        }

        try {
            // prepare regular expression
            Pattern pattern = Pattern.compile("\\d+");

            // Create a matcher with an input string
            Matcher matcher = pattern.matcher(content);
            boolean isFind = matcher.find();
            if (isFind) {
                return Long.parseLong(matcher.group(0));
            }
        } catch (Exception ex) {

        }

        return 0;
    }

    /**
     * Decodes with Base64.DEFAULT and builds the string with the platform default charset. Null or
     * empty input is returned as is, and malformed Base64 throws IllegalArgumentException to the
     * caller.
     */
    public static String decodeBase64(String base64Content) {
        if (TextUtils.isEmpty(base64Content)) {
            return base64Content;
        }

        return new String(android.util.Base64.decode(base64Content, android.util.Base64.DEFAULT));

    }

    /**
     * A network that is still connecting counts as online, and no active network gives false.
     * Reading network state needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * The whole content must match, not just part of it: the regex \d+ accepts "123" but not
     * "a123". A bad pattern or null content raises a RuntimeException that is caught, leaving
     * false.
     */
    public static boolean isValidStr(String content, String pattern) {
        boolean result = false;

        try {
            Pattern urlPattern = Pattern.compile(pattern);
            Matcher matcher = urlPattern.matcher(content);
            if (matcher.matches()) {
                result = true;
            }
        } catch (RuntimeException ex) {

        }

        return result;
    }

    /**
     * Read a file.
     *
     * @param file File object.
     * @return File data.
     * @throws IOException if the file cannot be read.
     */
    public static byte[] readBytesFromFile(File file) throws IOException {
        // The array is sized from file.length() before any reading. read may return fewer bytes
        // than requested, so the loop continues from offset until the buffer is full.
        final FileInputStream inputStream = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        try {
            for (int offset = 0; offset < data.length; ) {
                final int skip = inputStream.read(data, offset, data.length - offset);
                // -1 means end of stream.
                if (skip < 0) {
                    // If the file ends early, the rest of the array stays zero-filled and is still
                    // returned at full length.
                    break;
                }
                offset += skip;
            }
        } finally {
            // Closing in finally releases the stream even when read throws; the IOException still
            // reaches the caller.
            inputStream.close();
        }
        return data;
    }

    /**
     * Embed the content of a file, unless the string is already embedded content.
     *
     * @param data file path or already embedded content.
     * @return Null on error, otherwise embedded file content.
     */
    public static String embedFile(String data) {
        // Defaults to embedding the content as raw text rather than Base64.
        return embedFile(data, false);
    }

    /**
     * Embed the content of a file, unless the string is already embedded content.
     *
     * @param data file path or already embedded content.
     * @param base64 true for base64.
     * @return Null on error, otherwise embedded file content. Converted to base64 if needed.
     */
    public static String embedFile(String data, boolean base64) {
        // Null pointer.
        final String embedFile = "[[INLINE]]";
        if (data == null) {
            return null;
        }
        // Ignore files already been embedded.
        if (data.startsWith(embedFile)) {
            return data;
        }

        // Any other string is taken as a file path. The result carries the [[INLINE]] prefix, so
        // passing it back in returns it unchanged.
        return readFileContent(new File(data), base64);
    }

    /**
     * Reads the whole file and prefixes "[[INLINE]]", the marker embedFile checks to skip
     * re-reading. With base64 true the bytes are Base64-encoded, and the DEFAULT flag wraps lines;
     * otherwise the bytes become text in the platform default charset. Any IOException, such as a
     * missing file, gives null.
     */
    public static String readFileContent(File data, boolean base64) {
        byte[] fileData;
        try {
            fileData = readBytesFromFile(data);
        } catch (IOException e) {
            return null;
        }
        return "[[INLINE]]" + (base64 ? Base64.encodeToString(fileData, android.util.Base64.DEFAULT)
                : new String(fileData));
    }

    /**
     * Gives _vp a name no existing profile uses and writes it into _vp.mName. The profile's own
     * name is tried first, unless it is null or "converted Profile", in which case "vpn_profile"
     * is the first candidate.
     */
    public static void setUniqueProfileName(Context context, ProfileManager profileManager,
                                            VpnProfile _vp) {
        String vpName = "vpn_profile";

        if (_vp.mName != null && !"converted Profile".equals(_vp.mName)) {
            vpName = _vp.mName;
        }
        // Counts retries: the first clash switches to the converted_profile string, and later
        // clashes use converted_profile_i formatted with 2, 3 and so on. The loop stops only when
        // getProfileByName finds nothing.
        int i = 0;

        // Check for unique name
        while (profileManager.getProfileByName(vpName) != null) {
            i++;
            if (i == 1) {
                vpName = context.getString(R.string.converted_profile);
            } else {
                vpName = context.getString(R.string.converted_profile_i, i);
            }
        }

        _vp.mName = vpName;

    }

    /**
     * 获取连接的Wifi的ip地址
     */
    public static String getConnectedHostIpAddress(WifiManager wifiManager) {
        // Stays empty when there is no Wi-Fi manager, no connection info, or an address of 0.
        String hotspotIp = "";

        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress != 0) {
                // getIpAddress packs the IPv4 address little-endian into an int, and
                // Formatter.formatIpAddress turns it into dotted form.
                hotspotIp = Formatter.formatIpAddress(ipAddress);
            }
        }

        return hotspotIp;
    }

    /**
     * 某地Gps定位功能是否开启,而这里我们判断的是GPS是否开启
     *
     * @return true 表示开启
     */
    public static boolean isGPSEnable(Context context) {
        // Reports only whether the GPS provider is switched on; network-based location is checked
        // separately by isNetworkEnable.
        LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Same check for the network location provider.
     */
    public static boolean isNetworkEnable(Context context) {
        LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 从returnStr中筛选获得ip地址
     */
    public static String getFilterIpAddrFromHtml(String returnStr) {
        // Null input returns null.
        if (returnStr == null) {
            return null;
        }

        // Matches an address line set between two "<!-- do not script -->" comments, each on its
        // own line. Group 2 allows only digits, dots, '&', '#' and ';', so addresses written with
        // HTML character references also match.
        String patternString = "(<!-- do not script -->)\n([.&#;0-9]+)\n(<!-- do not script -->)\n";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(returnStr);

        String ipAddr = null;

        // Each match overwrites the previous one, so the last matching block wins; with no match
        // the method returns null.
        while (matcher.find()) {
            ipAddr = matcher.group(2);
        }

        if (ipAddr != null) {
            ipAddr = ipAddr.replaceAll("&#46;", ".");
        }

        return ipAddr;
    }

    /**
     * 从returnStr中筛选获得ip地址的地理位置
     */
    public static String getFilterLocationAddrFromHtml(String returnStr) {
        if (returnStr == null) {
            return null;
        }

        // Each field is read from a table row of the form <tr><th>Country:</th><td>...</td></tr>.
        // Only letters and spaces are accepted, so a value with accents, digits or punctuation
        // does not match.
        String patternString = "(<tr><th>Country:</th><td>)([a-zA-Z ]+)(</td></tr>)";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(returnStr);

        // Starts empty, so a missing field leaves a blank part; as with the IP address, the last
        // match wins.
        String country = "";
        while (matcher.find()) {
            country = matcher.group(2);
        }

        String regionPatternString = "(<tr><th>Region:</th><td>)([a-zA-Z ]+)(</td></tr>)";
        Pattern regionPattern = Pattern.compile(regionPatternString);
        Matcher regionMatcher = regionPattern.matcher(returnStr);

        String region = "";
        while (regionMatcher.find()) {
            region = regionMatcher.group(2);
        }

        String cityPatternString = "(<tr><th>City:</th><td>)([a-zA-Z ]+)(</td></tr>)";
        Pattern cityPattern = Pattern.compile(cityPatternString);
        Matcher cityMatcher = cityPattern.matcher(returnStr);

        String city = "";
        while (cityMatcher.find()) {
            city = cityMatcher.group(2);
        }

        // The result always has three parts, in city, region, country order; when nothing is found
        // it is ", , ".
        return city + ", " + region + ", " + country;
    }
}
