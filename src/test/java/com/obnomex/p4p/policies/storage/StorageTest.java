/*
 * Drives StorageManager and the file storage policy through the activity under test, and reads the
 * outcome from dialogs, shared preferences and files on disk. One test switches the external
 * storage state between removed and mounted, checks that the warning dialog appears and goes away,
 * and then forces app data onto external storage. The other test lists the volumes in the chooser,
 * mounts a directory as a second volume and migrates the downloaded issue to it twice. The first
 * attempt has no registered free space and nothing moves; the second has StatFs figures, so the
 * files move and the issue's storage follows them.
 */
package com.obnomex.p4p.policies.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obnomex.p4p.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import app.res.ViewIds;
import testutil.AppScreens;
import testutil.Epaper;
import testutil.TestApp;

/**
 * The storage of the downloaded issues: the activities' storage listener, and moving the issues
 * to another storage volume.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppScreens {

    /**
     * Returns the most recent dialog Robolectric recorded, cast to the AppCompat dialog type the
     * app shows.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What the storage chooser's Apply starts; the user picks moving the data. */
    private static void migrate(StorageManager.StorageVolume from, StorageManager.StorageVolume to, int resultTitle) throws Exception {
        // startMigration leaves a dialog whose positive button picks moving the data; the wait
        // then spots the result dialog by its title within 20 seconds, and the dialog is
        // dismissed.
        StorageManager.getInstance().startMigration(controller.get(), from, to);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String title = App.getInstance().getString(resultTitle);
        TestApp.idleUntil(() -> dialog().isShowing() && dialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                && text(dialog(), androidx.appcompat.R.id.alertTitle).equals(title), 20000);
        dialog().dismiss();
    }

    @Test
    public void theAppWarnsWhileItsStorageIsGoneAndCarriesOnWhenItIsBack() throws Exception {
        start(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        leaveAndReturn();
        AlertDialog warning = dialog();
        assertTrue(warning.isShowing());
        assertEquals(App.getInstance().getString(app.res.StringResources.p4pstorageMainStorageUnmountedCannotUseTheApp),
                text(warning, android.R.id.message));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        leaveAndReturn();
        // The same warning object is hidden again once storage is mounted.
        assertFalse(warning.isShowing());
        // the app's own data may be forced onto the external storage
        App.getInstance().getDefaultPreferences().edit().putBoolean("prefForceExternalStorage", true).commit();
        assertTrue(App.getInstance().getFileStoragePolicy().getAppDataDir().getPath()
                .startsWith(App.getInstance().getExternalFilesDir(null).getPath()));
    }

    @Test
    public void movingTheIssuesToAnotherVolumeCopiesThemAndDownloadsGoThere() throws Exception {
        start(false);
        File oldIssue = Epaper.download(1202).getFolder();
        StorageManager manager = StorageManager.getInstance();
        // the storage chooser lists the volumes (Robolectric's device has one) with the active one
        manager.showStorageChooser(controller.get());
        RadioGroup volumes = dialog().findViewById(ViewIds.p4pstorageDialogRadioGroup);
        // Robolectric's device has a single volume, which is listed first and marked as active.
        assertTrue(((RadioButton) volumes.getChildAt(0)).getText().toString().endsWith(" - ACTIVE"));
        dialog().dismiss();

        // A directory beside the app's external files dir, mounted through ShadowEnvironment,
        // serves as the second volume.
        File card = new File(App.getInstance().getExternalFilesDir(null).getParentFile(), "card");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // StorageVolume is an inner class, so it is created on the manager instance.
        StorageManager.StorageVolume sd = manager.new StorageVolume(card, "SD-Karte");
        StorageManager.StorageVolume internal = manager.getPrimaryVolume(false);
        // a card without room: the issues stay where they are
        migrate(internal, sd, app.res.StringResources.p4pstorageMigrationFailedDialogTitle);
        // A failed move leaves the primary storage path preference on the internal volume and the
        // issue file where it was.
        assertEquals(internal.getRootDir().getPath(), App.getInstance().getDefaultPreferences().getString("prefP4PStoragePrimaryStoragePath", null));
        assertTrue(new File(oldIssue, "1202.pdf").exists());

        // Registers block figures (total, free, available) for the card's path, and with them the
        // second move succeeds.
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        migrate(internal, sd, app.res.StringResources.p4pstorageSuccessDialogTitle);
        assertEquals(card.getPath(), App.getInstance().getDefaultPreferences().getString("prefP4PStoragePrimaryStoragePath", null));
        // The issue lands under the card's downloads dir and leaves the old folder, and its ZipDir
        // storage now points at the new folder.
        File moved = new File(App.getInstance().getFileStoragePolicy().getDownloadsDir(card), "1202/1202.pdf");
        assertTrue(moved.isFile());
        assertFalse(new File(oldIssue, "1202.pdf").exists());
        assertEquals(moved.getParentFile(), ((com.obnomex.p4p.policies.storage.download.zip.ZipDir) Epaper.issue(1202).getStorage()).getFolder());
    }
}
