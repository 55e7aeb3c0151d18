/*
 * Shows an ErrorDialog in a Robolectric activity and checks the resulting alert dialog: the
 * message appears, the title is empty, and the fragment sits under the tag error_dialog.
 */
package com.prirero.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

    @Test
    public void showsMessageWithoutTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorDialog dialog = new ErrorDialog();
        dialog.setFragmentManager(activity.getFragmentManager());

        dialog.show("Disk full");
        // Runs the pending fragment transaction so the dialog is actually created and shown.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("Disk full", shadowOf(shown).getMessage().toString());
        // No title was given, so the title text is empty.
        assertEquals("", shadowOf(shown).getTitle().toString());
        assertSame(dialog, activity.getFragmentManager().findFragmentByTag("error_dialog"));
    }
}
