/*
 * Base activity that ties screens to app-wide services. Creation finishes the screen early when
 * the app state asks for it, passes the launch intent to push handling and then to notification
 * cleanup, and sets up a storage listener that onStart and onStop start and stop. Activity results
 * and permission results go to WelriTecProvider and PermissionHelper first, and reach the
 * framework only when not handled there. Pause and resume are reported to ForegroundTracker when
 * it exists.
 */
package com.obnomex.p4p.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.permissions.PermissionHelper;
import app.res.BoolRes;

import com.obnomex.p4p.life.PushMessageManager;
import com.obnomex.p4p.policies.storage.StorageManager;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.uilib.ForegroundTracker;

public class P4PBaseActivity extends AppCompatActivity {

    /**
     * True while the activity is neither finishing nor destroyed.
     */
    public boolean canHandleUIEvent() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Read from a boolean resource, so the value follows the resource qualifiers of the current
     * configuration.
     */
    public boolean isSmartphoneUi() {
        return getResources().getBoolean(BoolRes.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (WelriTecProvider.getInstance() != null && WelriTecProvider.getInstance()
                .onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the push and storage setup below still runs. The
        // calls here rely on App's main-process setup, where appState and notificationConfig are
        // created.
        if (App.getInstance().getAppState().shouldFinish()) {
            finish();
        }

        //start to check push intent if push came in normally through notification path
        PushMessageManager.get().processPushOpen(this, this.getIntent());

        //cleanup intent for pure push case
        App.getInstance().getNotificationConfig().cleanupIntent(getIntent());

        //create storage listener
        mStorageMonitor = StorageManager.createStorageListener(this);
    }

    /**
     * Android does not replace getIntent() here, so the new intent is handled directly while
     * onStart keeps reading the original one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //start to check push intent if push came in normally
        PushMessageManager.get().processPushOpen(this, intent);

        //cleanup intent for pure push case
        App.getInstance().getNotificationConfig().cleanupIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ForegroundTracker.getInstance() != null) {
            ForegroundTracker.getInstance().onActivityPaused(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (!PermissionHelper.getInstance().handlePermissionResult(requestCode, permissions,
                grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ForegroundTracker.getInstance() != null) {
            ForegroundTracker.getInstance().onActivityResumed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //start storage monitor
        onStartStorageMonitor();

        //start to check push intent if push came in normally
        PushMessageManager.get().processPushOpen(this, this.getIntent());

        //cleanup intent for pure push case
        App.getInstance().getNotificationConfig().cleanupIntent(this.getIntent());
    }

    /**
     * Set in onCreate. Subclasses must call super.onCreate before onStart reaches
     * onStartStorageMonitor; otherwise it throws NullPointerException.
     */
    protected StorageManager.StorageStateListener mStorageMonitor;

    protected void onStartStorageMonitor() {
        mStorageMonitor.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopStorageMonitor();
    }

    protected void onStopStorageMonitor() {
        mStorageMonitor.onStop();
    }

}
