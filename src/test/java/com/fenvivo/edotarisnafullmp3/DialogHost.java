/*
 * Both overrides do their extra step first and then delegate to ShadowActivity, so Robolectric's
 * own bookkeeping still runs. Without this shadow, a screen that shows a dialog a second time
 * would see stale content, and removed dialogs would stay on screen.
 */
package com.fenvivo.edotarisnafullmp3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android prepares a managed dialog at every showDialog and dismisses it at removeDialog;
 * Robolectric prepares it only when created and only forgets it. Registered for every test in
 * robolectric.properties, as part of the host.
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // A dialog shown for the first time isn't found yet and is prepared when super creates it,
        // so only repeat shows need the call below.
        Dialog dialog = getDialogById(id);
        // Only Audio281709 is prepared this way; other activities keep Robolectric's behaviour.
        if (dialog != null && realActivity instanceof Audio281709) {
            ((Audio281709) realActivity).onPrepareDialog(id, dialog);
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Dismissing first closes the window, since super only drops the dialog from its managed
        // list.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
