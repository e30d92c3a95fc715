/*
 * Robolectric tests of the settings screen and the app's exit rules. They cover the folder and
 * quality shown, the sample rate after choosing low quality, the share, more-apps and rate links,
 * and the back button while recording and while idle. Recording and dialogs are driven through
 * helpers from RecordingTest, PlayActivityTest and SavedRecordsTest. tearDown clears the
 * ShadowAudioRecord source after each test so it does not carry into the next.
 */
package voicerecorder.audiorecorder.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static voicerecorder.audiorecorder.soundrecorder.PlayActivityTest.tap;
import static voicerecorder.audiorecorder.soundrecorder.PlayActivityTest.text;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.answer;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.latestDialog;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.runService;
import static voicerecorder.audiorecorder.soundrecorder.RecordingTest.startWithMicrophone;
import static voicerecorder.audiorecorder.soundrecorder.SavedRecordsTest.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import ben.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * GetConfig builds the more-apps link from the package name, which gives this page; the shared
     * text must contain it too.
     */
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=voicerecorder.audiorecorder.soundrecorder";

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void settingsShowTheFolderAndLowQualityRecordsAt22000Hz() throws Exception {
        MainActivity activity = startWithMicrophone();
        activity.findViewById(R.id.navigation_setting).performClick();
        assertEquals("Saved location\n" + Config.getStorageDirectory(), text(activity, R.id.sRecordLocation));
        assertEquals("Quality\nHigh quality", text(activity, R.id.sRecordQuality));

        tap(activity, "Change quality");
        // Item 0 of the quality list is Low quality, as the summary then shows.
        shadowOf(latestDialog()).clickOnItem(0);
        activity.findViewById(R.id.navigation_home).performClick();
        activity.findViewById(R.id.navigation_setting).performClick();
        assertEquals("Quality\nLow quality", text(activity, R.id.sRecordQuality));

        activity.findViewById(R.id.btnRecord).performClick();
        runService(shadowOf(activity).getNextStartedService());
        // Polls until RecordingTest.microphone is set before its rate is read.
        waitFor(() -> RecordingTest.microphone != null);
        // Low quality records at 22000 Hz.
        assertEquals(22000, RecordingTest.microphone.getSampleRate());
        // The record_stop action ends the recording so none is left running at the end of the
        // test.
        runService(new Intent(activity, RecordingService.class).setAction("record_stop"));
    }

    @Test
    public void shareLinkMoreAppsAndRateStartTheirIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_setting).performClick();

        tap(activity, "Share app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent, whose text carries the store page.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(STORE_PAGE));
        tap(activity, "More apps");
        // More apps opens the link that GetConfig stored in AdsConfig.
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(activity).getNextStartedActivity().getData());

        // no store app answers market://, a browser answers the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=voicerecorder.audiorecorder.soundrecorder"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, "Rate app");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backIsRefusedWhileRecordingElseAsksToExit() {
        MainActivity activity = startWithMicrophone();
        activity.findViewById(R.id.btnRecord).performClick();
        runService(shadowOf(activity).getNextStartedService());
        // While a recording runs, back only shows a toast and the activity stays open.
        activity.onBackPressed();
        assertEquals("You must stop recording before exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        runService(new Intent(activity, RecordingService.class).setAction("record_stop"));

        // A fresh activity with nothing recording.
        MainActivity idle = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle.onBackPressed();
        // The dialog comes from AdsHandler.showCofirmDialog, whose Yes button finishes the
        // activity.
        assertEquals("Exit?", shadowOf(latestDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(idle.isFinishing());
    }
}
