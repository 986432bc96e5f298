package com.obnomex.uilib;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Keeps the fragment manager of the activity in front, so the library's screens can bring their
 * dialogs up to date with the app's state.
 */
public final class UiHelper {

    private static WeakReference<FragmentManager> boundFragmentManager = new WeakReference<>(null);

    private UiHelper() {
    }

    public static void bindFragmentManager(FragmentManager fragmentManager) {
        boundFragmentManager = new WeakReference<>(fragmentManager);
    }

    /**
     * Once notifications are allowed, a push-permission dialog still open anywhere in the bound
     * activity is closed.
     */
    public static void refresh() {
        FragmentManager fragmentManager = boundFragmentManager.get();
        if (fragmentManager != null) {
            dismissPermissionDialogs(fragmentManager);
        }
    }

    private static void dismissPermissionDialogs(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof PushPermissionDialog) {
                if (fragment.getContext() != null
                        && NotificationManagerCompat.from(fragment.getContext()).areNotificationsEnabled()) {
                    ((PushPermissionDialog) fragment).dismissAllowingStateLoss();
                }
            } else if (fragment.isAdded()) {
                dismissPermissionDialogs(fragment.getChildFragmentManager());
            }
        }
    }
}
