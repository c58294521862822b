/*
 * Drives VoiceUpdateActivity under Robolectric. A row is picked in list_languages and the button
 * is clicked, then the test checks which row's name is bold, the completion subtitle and the
 * headset's new voice prompt version. In the failure cases it checks the dialog text and the extra
 * carried by the next started activity. The helpers share mVoice, so openAndUpdate or an explicit
 * build must run before bold, update or dialogThenOk.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.edc.library.FirmwareUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VoiceUpdateActivityTest extends AppTestCase {

    private VoiceUpdateActivity mVoice;

    /**
     * Renders the row at position through the adapter itself rather than reading an on-screen
     * child, so it works whether or not the row is laid out; a null typeface counts as not bold.
     */
    private boolean bold(int position) {
        ListView list = (ListView) mVoice.findViewById(R.id.list_languages);
        Typeface typeface = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void openAndUpdate(int position) {
        mVoice = Robolectric.buildActivity(VoiceUpdateActivity.class).setup().get();
        update(position);
    }

    /**
     * Clicks the row first and the button second, so the button acts on the chosen position.
     */
    private void update(int position) {
        ((ListView) mVoice.findViewById(R.id.list_languages)).performItemClick(null, position, position);
        mVoice.findViewById(R.id.button).performClick();
    }

    /**
     * Polls until the latest dialog is a showing MaterialDialog, since it appears after
     * asynchronous work. It then checks the content text, presses the positive button and requires
     * the activity to be finishing. It returns the dialog so callers can check more, such as its
     * title.
     */
    private MaterialDialog dialogThenOk(int contentId) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mVoice.getString(contentId), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(mVoice.isFinishing());
        return dialog;
    }

    @Test
    public void updatesToThePickedLanguage() throws Exception {
        connectHeadset();
        mVoice = Robolectric.buildActivity(VoiceUpdateActivity.class).setup().get();
        // Before any pick row 0 is bold; after picking row 2 the bold moves there and row 0 loses
        // it.
        assertTrue(bold(0));
        update(2);
        assertTrue(bold(2) && !bold(0));
        waitUntil(() -> mVoice.findViewById(R.id.button_finish) != null && mVoice.findViewById(R.id.button_finish).isShown());
        assertEquals(mVoice.getString(R.string.voice_update_complete), ((TextView) mVoice.findViewById(R.id.subtitle)).getText().toString());
        // The expected version string is what mHeadset reports once the update for row 2 has
        // completed.
        assertEquals("de_de:0300", mHeadset.getVoicePromptVersion());
    }

    @Test
    public void generalFailureAndVersionMismatchShowTheirDialogs() throws Exception {
        openAndUpdate(1);
        // The status is sent with sendBroadcastSync, so the activity's receiver runs before
        // dialogThenOk starts polling; the test expects status 8 with progress 0.5 to bring up the
        // general failure dialog.
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent(FirmwareUpdateService.ACTION_STATUS)
                .putExtra(FirmwareUpdateService.EXTRA_STATUS, 8).putExtra(FirmwareUpdateService.EXTRA_PROGRESS, 0.5));
        dialogThenOk(R.string.voice_prompt_update_failed);
        // After a general failure the started activity carries no " fragment" extra, so the
        // default -1 comes back.
        assertEquals(-1, shadowOf(mVoice).getNextStartedActivity().getIntExtra(" fragment", -1));

        // Giving the headset another voice prompt and reconnecting sends the same update path into
        // the version mismatch dialog, whose started activity carries " fragment" set to 1.
        mHeadset.voicePrompt("us_en:0226", "VP007_002");
        connectHeadset();
        openAndUpdate(1);
        assertEquals(mVoice.getString(R.string.voice_prompt_version_mismatch_title),
                dialogThenOk(R.string.voice_prompt_version_mismatch_message).getTitleView().getText().toString());
        assertEquals(1, shadowOf(mVoice).getNextStartedActivity().getIntExtra(" fragment", 0));
    }
}
