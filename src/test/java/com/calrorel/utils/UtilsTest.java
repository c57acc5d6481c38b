/*
 * Checks the small helpers in com.calrorel.utils and NameValuePair, under Robolectric so that
 * resources, the files directory, assets and the accessibility manager come from a real
 * application context. Each test feeds in fixed inputs and compares the exact strings, numbers or
 * rectangles that come back.
 */
package com.calrorel.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.calrorel.net.NameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeAgoWordsEachRangeWithTheAppsPlurals() {
        // The ages are measured back from the current time so that each wording range is hit. 30 s
        // gives now, and 90 s gives 1 minute. 2,750,000 ms is 45.8 minutes, shown as 45 mins when
        // the extra flag is true. 60 and 150 minutes give 1 and 2 hours, so part units are
        // dropped.
        long now = System.currentTimeMillis();
        assertEquals("now", TimeUtils.timeAgo(context, now - 30_000L, "yyyy"));
        assertEquals("1 minute ago", TimeUtils.timeAgo(context, now - 90_000L, "yyyy"));
        assertEquals("45 mins ago", TimeUtils.timeAgo(context, now - 2_750_000L, "yyyy", true));
        assertEquals("1 hour ago", TimeUtils.timeAgo(context, now - 60 * 60_000L, "yyyy"));
        assertEquals("2 hours ago", TimeUtils.timeAgo(context, now - 150 * 60_000L, "yyyy"));
        // A time this far back is expected to come out as the timestamp formatted with the given
        // pattern, not as a relative phrase.
        assertEquals("2017", TimeUtils.timeAgo(context, 1_500_000_000L, "yyyy"));
    }

    @Test
    public void regExFindsAndReplacesMatches() {
        // matches returns every match in order, while firstMatch returns only the first, or null
        // when nothing matches. replace substitutes each match, so a12b7 becomes a#b#.
        assertEquals(Arrays.asList("12", "7"), RegEx.matches("[0-9]+", "a12b7"));
        assertEquals("12", RegEx.firstMatch("[0-9]+", "a12b7"));
        assertEquals(null, RegEx.firstMatch("^https?://", "synacorsdk://x"));
        assertEquals("a#b#", RegEx.replace("[0-9]+", "a12b7", "#"));
    }

    @Test
    public void urlPartsAreTakenApart() {
        // getFileName drops the path, the extension and the query, so logo.png?size=2 gives logo.
        assertEquals("logo", URLUtils.getFileName("https://h.example/img/logo.png?size=2"));
        assertEquals("https://h.example/a/b", URLUtils.removeDoubleSlashes("https://h.example//a//b"));
        assertEquals("https://h.example/a", URLUtils.getWithoutQueryAndHash("https://h.example/a?q=1#top"));
        // The local file keeps the host and the path under getFilesDir, and the query does not
        // appear as plain text; the expected name adds a suffix after logo.png.
        assertEquals(context.getFilesDir().getPath() + "/h.example/img/logo.png.cT13aHk_", URLUtils.urlToLocalFile(context, "https://h.example/img/logo.png?q=why?", null));
    }

    @Test
    public void versionsCompareByNumberNotText() {
        // Parts are compared as numbers, so 1.10 is above 1.9 although it sorts below it as text,
        // and the leading v does not stop the comparison. A version that ends early is lower, and
        // 1.2-rc1 still compares below 1.3.
        assertEquals(Integer.valueOf(1), VersionUtils.versionCompare("v1.10.0", "1.9"));
        assertEquals(Integer.valueOf(0), VersionUtils.versionCompare("2.0", "2.0"));
        assertEquals(Integer.valueOf(-1), VersionUtils.versionCompare("1.2", "1.2.1"));
        assertEquals(Integer.valueOf(-1), VersionUtils.versionCompare("1.2-rc1", "1.3"));
        // The parts 1, 2 and 10 give 1210.
        assertEquals(1210, VersionUtils.getVersionNumberFromString("1.2.10"));
    }

    @Test
    public void rectsFitAndCenterInsideAnother() {
        // The 200x100 rectangle is expected to shrink into the 100x100 one with its 2:1 ratio
        // kept, giving 100x50.
        Rect fitted = RectUtils.fitRectInside(new Rect(0, 0, 100, 100), new Rect(0, 0, 200, 100));
        assertEquals(100, fitted.width());
        assertEquals(50, fitted.height());
        // The 20x20 rectangle is placed in the middle of the 100x100 one: (100-20)/2 = 40 on each
        // axis.
        Rect centered = RectUtils.centerRectOver(new Rect(0, 0, 100, 100), new Rect(0, 0, 20, 20));
        assertEquals(new Rect(40, 40, 60, 60), centered);
        // The result has the second rectangle's square shape at the largest size the 200x100 one
        // allows, 100x100, centred from x 50 to 150.
        assertEquals(new RectF(50, 0, 150, 100), RectUtils.getRectFThatFitsInside(new RectF(0, 0, 200, 100), new RectF(0, 0, 50, 50)));
        // Only the vertical position changes: top (100-20)/2 = 40, while the left edge stays at 0.
        assertEquals(new Rect(0, 40, 20, 60), RectUtils.alignToCenterVertical(new Rect(0, 0, 100, 100), new Rect(0, 0, 20, 20)));
    }

    @Test
    public void queryPairsSurviveEncodingRoundTrip() {
        // The token holds a space and an ampersand, so it only comes back intact if toQueryString
        // encodes them and getPairs decodes them.
        List<NameValuePair> pairs = Arrays.asList(new NameValuePair("token", "a b&c"), new NameValuePair("uid", "1_2"));
        List<NameValuePair> back = NameValuePair.getPairs("https://h.example/p?" + NameValuePair.toQueryString(pairs));
        assertEquals("a b&c", NameValuePair.getValue(back, "token"));
        assertEquals("1_2", NameValuePair.getValue(back, "uid"));
    }

    @Test
    public void resourceReferencesResolveOrFallBack() {
        // An @string/ reference resolves from the app's resources. When the name is missing, the
        // text in angle brackets is the fallback. Plain text, and an @ value without a type and
        // name, come back unchanged.
        assertEquals("Account Service", ResourcesUtil.checkStringForResourceReference(context, "@string/app_name"));
        assertEquals("Hello", ResourcesUtil.checkStringForResourceReference(context, "@string/missing<Hello>"));
        assertEquals("plain", ResourcesUtil.checkStringForResourceReference(context, "plain"));
        assertEquals("@home", ResourcesUtil.checkStringForResourceReference(context, "@home"));
    }

    @Test
    public void missingAssetsReadAsNull() {
        // A missing asset must give null rather than throw.
        assertNull(AssetUtils.readString(context, "missing.txt"));
        assertNull(AssetUtils.readBundle(context, "missing.bin"));
    }

    @Test
    public void announcementsGoOutOnlyWhileAccessibilityIsOn() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only one event is counted below, so this announcement, made before setEnabled(true),
        // must send nothing.
        AccessibilityUtils.makeAudioAnnouncement(context, "ignored");
        shadowOf(manager).setEnabled(true);
        AccessibilityUtils.makeAudioAnnouncement(context, "Signed in");
        List<AccessibilityEvent> sent = shadowOf(manager).getSentAccessibilityEvents();
        assertEquals(1, sent.size());
        assertEquals("Signed in", sent.get(0).getText().get(0).toString());
    }
}
