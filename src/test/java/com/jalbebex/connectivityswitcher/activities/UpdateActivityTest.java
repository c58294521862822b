/*
 * Robolectric tests of the firmware update wizard and its progress screen. A receiver registered
 * before each test keeps the last status broadcast by FirmwareUpdateService in mStatus, so tests
 * can wait on a status. sendStatus injects statuses directly, which drives the screen without a
 * headset. walkToPowerPage presses the next button three times to reach page 3. The tests then
 * check which status is reached, what the title shows, and where back and finish lead.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;
import com.jalbebex.edc.library.FirmwareUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateActivityTest extends AppTestCase {

    /**
     * -1 means no status has arrived yet, the same default the receiver uses when the extra is
     * absent.
     */
    private int mStatus = -1;
    private Intent mStarted;

    @Before
    public void recordStatus() {
        // Registered in a @Before method, so each test gets a fresh receiver that writes to its
        // own instance.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStatus = intent.getIntExtra(FirmwareUpdateService.EXTRA_STATUS, -1);
            }
        }, FirmwareUpdateService.getIntentFilter());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean bold(ListView list, int position) {
        // Inflates a fresh row through the adapter with no convert view, so the typeface reflects
        // the current selection even when the row is not on screen.
        Typeface typeface = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void sendStatus(int status, double progress) {
        // sendBroadcastSync runs the receivers before it returns, so the screen's texts can be
        // asserted straight afterwards.
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent(FirmwareUpdateService.ACTION_STATUS)
                .putExtra(FirmwareUpdateService.EXTRA_STATUS, status).putExtra(FirmwareUpdateService.EXTRA_PROGRESS, progress));
    }

    private void walkToPowerPage(UpdateActivity update, int status) throws Exception {
        update.findViewById(R.id.button).performClick();
        update.findViewById(R.id.button).performClick();
        update.findViewById(R.id.button).performClick();
        // Three presses land on index 3, and the next button is hidden there.
        assertEquals(3, ((ViewPager) update.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.button).getVisibility());
        // Callers pass the status the power page should produce: 1 for a headset that is not
        // charging, 6 for one already charging.
        waitUntil(() -> mStatus == status);
    }

    private void assertMainStarted(Activity from) {
        // getNextStartedActivity removes the intent it returns from the queue.
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void wizardUpdatesOnceChargingAndNotifiesWhilePaused() throws Exception {
        // With uk_en as the current voice prompt, position 1 is bold before any choice is made.
        mHeadset.voicePrompt("uk_en:0226", "VP005_002");
        connectHeadset();
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity update = controller.get();
        assertEquals("Version PLD005_002:0300", text(update, R.id.text_firmware_version));
        update.findViewById(R.id.button).performClick();
        ListView languages = (ListView) update.findViewById(R.id.list_languages);
        assertTrue(bold(languages, 1));
        // Picking position 3 moves the bold mark there; the finished update reports fr_fr, so that
        // position holds that language.
        languages.performItemClick(null, 3, 3);
        assertTrue(bold(languages, 3) && !bold(languages, 1));
        walkToPowerPage(update, 1);
        mHeadset.sendChargerConnected();
        // The screen is paused before status 5 arrives, and the success notification checked below
        // is expected then.
        controller.pause();
        waitUntil(() -> mStatus == 5);

        assertEquals(update.getString(R.string.success), text(update, R.id.title));
        // Firmware and voice prompt both end at 0300, with the prompt in the chosen language.
        assertEquals("PLD005_002:0300 fr_fr:0300", mHeadset.getFirmwareVersion() + " " + mHeadset.getVoicePromptVersion());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(update.getString(R.string.notification_firmware_success),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        update.findViewById(R.id.button_finish).performClick();
        assertMainStarted(update);
    }

    @Test
    public void aHeadsetAlreadyChargingUpdatesAtOnceAndBackKeepsTheUpdate() throws Exception {
        // A headset that is already charging makes the power page report 6 instead of 1, and the
        // update runs without a charger being connected.
        mHeadset.battery(3, 3, 300, true, false);
        connectHeadset();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        walkToPowerPage(update, 6);
        // Back during an update only shows the firmware_still_updating toast and does not stop the
        // update.
        update.onBackPressed();
        assertEquals(update.getString(R.string.firmware_still_updating), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> mStatus == 5);
        assertEquals(update.getString(R.string.success), text(update, R.id.title));
    }

    @Test
    public void aDroppedLinkShowsTheFailureDialog() throws Exception {
        connectHeadset();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        walkToPowerPage(update, 1);
        mHeadset.dropLink();
        // The failure dialog appears asynchronously after the link drops, so the test waits for a
        // MaterialDialog that is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog failed = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.firmware_update_failed_us), failed.getContentView().getText().toString());
        failed.getActionButton(DialogAction.POSITIVE).performClick();
        assertMainStarted(update);
    }

    @Test
    public void aHeadsetInUpgradeModeOpensTheRequiredUpdateWhichRuns() throws Exception {
        mHeadset.bootMode(2).colorCode("12").battery(3, 3, 300, true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending main looper work runs before the headset connects.
        AppStart.runAndroid();
        mHeadset.connectIncoming();
        // The intent is stored in a field because a lambda cannot assign a local variable.
        waitUntil(() -> (mStarted = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(UpdateActivity.class.getName(), mStarted.getComponent().getClassName());
        assertTrue(mStarted.hasExtra("UPDATE_REQUIRED"));
        assertEquals("12", new PreferenceHelper(mApp).getThemeColorCode());

        // Reusing the started intent keeps its UPDATE_REQUIRED extra, under which button_update
        // starts the update directly.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, mStarted).setup().get();
        update.findViewById(R.id.button_update).performClick();
        waitUntil(() -> mStatus == 5);
        assertEquals(update.getString(R.string.success), text(update, R.id.title));
        // No language was chosen here, and the prompt ends as us_en:0300.
        assertEquals("PLD005_002:0300 us_en:0300", mHeadset.getFirmwareVersion() + " " + mHeadset.getVoicePromptVersion());
    }

    @Test
    public void languageUpdateStartsOnTheLanguagePage() throws Exception {
        mHeadset.voicePrompt("de_de:0226", "VP005_002");
        connectHeadset();
        // With languageUpdate set, the pager has three pages and opens on the language list, where
        // the current de_de prompt is bold at position 2.
        Intent intent = new Intent(mApp, UpdateActivity.class).putExtra("languageUpdate", true).putExtra("navSettings", true);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) update.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(update.getString(R.string.update_language), update.getTitle().toString());
        ListView languages = (ListView) update.findViewById(R.id.list_languages);
        assertTrue(languages.isShown() && bold(languages, 2));
        update.onBackPressed();
        // peekNextStartedActivity leaves the intent queued, so assertMainStarted can still read
        // it; back leads to main screen page 1 through the " fragment" extra.
        assertEquals(1, shadowOf(update).peekNextStartedActivity().getIntExtra(" fragment", 0));
        assertMainStarted(update);
    }

    @Test
    public void progressMapsEachPhaseOntoItsShareOfTheBar() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Each row is status, progress and the percentage shown. Status 2 covers 0 to 50, 3 covers
        // 50 to 80 and 4 covers 80 to 100, so status 3 at progress 1 reads "80 %", as does status
        // 4 at progress 0.
        for (double[] c : new double[][] {{2, 0, 0}, {2, 1, 50}, {3, 0, 50}, {3, 1, 80}, {4, 0, 80}, {4, 1, 100}}) {
            sendStatus((int) c[0], c[1]);
            assertEquals((int) c[2] + " %", text(update, R.id.title));
            // Only status 4 changes the subtitle to almost_complete.
            assertEquals(update.getString(c[0] == 4 ? R.string.almost_complete : R.string.installing_firmware), text(update, R.id.subtitle));
        }
    }

    @Test
    public void aRecreatedProgressScreenGoesOnWithTheUpdate() {
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        sendStatus(1, 0);
        // Two statuses arrive before recreate() destroys and rebuilds the activity. The new
        // instance must still treat the update as running and react to status 5.
        sendStatus(10, 0);
        UpdateActivity update = controller.recreate().get();
        update.onBackPressed();
        assertEquals(update.getString(R.string.firmware_still_updating), ShadowToast.getTextOfLatestToast());
        sendStatus(5, 0);
        assertEquals(update.getString(R.string.success), text(update, R.id.title));
    }
}
