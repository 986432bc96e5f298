/*
 * Shows a themed alert that the app's notifications are off. onCreateDialog builds it fresh each
 * time; the positive button opens the system notification settings for this app, and the negative
 * button only closes it. The static show() is the guarded way to put it on screen under TAG.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.inFrankenNews.news.R;

/**
 * Tells the user that notifications are off for the app and offers the system's notification
 * settings of the app.
 */
public class PushPermissionDialog extends DialogFragment {

    /**
     * show() adds the dialog under this tag and looks it up by the same tag to avoid duplicates.
     */
    public static final String TAG = "pushPermissionDialog";

    /**
     * Shows the dialog unless one is already showing in this fragment manager.
     */
    public static void show(FragmentManager fragmentManager) {
        // A manager whose state is saved would make the show transaction throw
        // IllegalStateException, so in that case, as with a null manager or an existing dialog,
        // nothing happens.
        if (fragmentManager == null || fragmentManager.isStateSaved()
                || fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        new PushPermissionDialog().show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button has no listener because AlertDialog closes itself on any button
        // click.
        return new AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog)
                .setTitle(R.string.act_pushes_title)
                .setMessage(R.string.act_pushes_body)
                .setPositiveButton(R.string.act_pushes_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings();
                    }
                })
                .setNegativeButton(R.string.act_pushes_abort, null)
                .create();
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // From Android O the package goes in the platform extra; older releases get the package
        // and the uid under plain keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        } else {
            intent.putExtra("app_package", requireContext().getPackageName());
            intent.putExtra("app_uid", requireContext().getApplicationInfo().uid);
        }
        startActivity(intent);
    }
}
