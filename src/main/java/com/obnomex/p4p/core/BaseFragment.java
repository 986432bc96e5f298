/*
 * Gives plain fragments the same helpers as the dialog variant: a lifecycle-state check, tablet or
 * smartphone queries passed on to the host activity, keyboard hiding, null-tolerant visibility
 * toggles and a back-key hook. It also adds a way to post work to the UI thread through the
 * fragment's view. The tablet and smartphone queries need attachment to a P4PBaseActivity, and
 * runOnUiThread needs the view to exist.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

@SuppressWarnings("Lint")
public class BaseFragment extends Fragment {

    /**
     * False once removal has begun, so asynchronous callbacks that land during a fragment
     * transaction can be ignored.
     */
    public boolean canHandleUIEvent() {
        return isResumed() && !isRemoving();
    }

    public boolean isTabletUi() {
        // A null host while detached makes this throw a NullPointerException.
        return (getP4PBaseActivity().isTabletUi());
    }

    public boolean isSmartphoneUi() {
        return (getP4PBaseActivity().isSmartphoneUi());
    }

    public void hideKeyboard(View v) {
        try {
            // Every Throwable is swallowed, so a detached fragment or a null view leaves the
            // keyboard as it was, with no error.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        } catch (Throwable e1) {
        }
    }

    public P4PBaseActivity getP4PBaseActivity() {
        // Plain cast: it is null when detached and throws ClassCastException when the host is
        // another activity type.
        return (P4PBaseActivity) getActivity();
    }

    /**
     * ----- RemoveViews -----
     */
    public final boolean viewGONE(View rootViewHolder, int resId) {
        // With one id, this fixed-arity overload is chosen over the varargs one. It returns false
        // for a missing id, while the varargs form does not.
        if (rootViewHolder == null) {
            return false;
        }

        View view = rootViewHolder.findViewById(resId);
        if (view == null) {
            return false;
        }
        view.setVisibility(View.GONE);
        return true;
    }

    public final boolean viewINVISIBLE(View rootViewHolder, int resId) {
        if (rootViewHolder == null) {
            return false;
        }

        View view = rootViewHolder.findViewById(resId);
        if (view == null) {
            return false;
        }
        view.setVisibility(View.INVISIBLE);
        return true;
    }

    public final boolean viewVISIBLE(View rootViewHolder, int resId) {
        if (rootViewHolder == null) {
            return false;
        }

        View view = rootViewHolder.findViewById(resId);
        if (view == null) {
            return false;
        }
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Returns true as soon as the root and a non-empty id list exist, even if no id matches, and
     * missing views are skipped.
     */
    public final boolean viewGONE(View rootViewHolder, int... resIds) {
        if (rootViewHolder == null || resIds == null || resIds.length == 0) {
            return false;
        }

        for (int i = 0; i < resIds.length; i++) {
            View view = rootViewHolder.findViewById(resIds[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        return true;
    }

    public final boolean viewINVISIBLE(View rootViewHolder, int... resIds) {
        if (rootViewHolder == null || resIds == null || resIds.length == 0) {
            return false;
        }

        for (int i = 0; i < resIds.length; i++) {
            View view = rootViewHolder.findViewById(resIds[i]);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }

    public final boolean viewVISIBLE(View rootViewHolder, int... resIds) {
        if (rootViewHolder == null || resIds == null || resIds.length == 0) {
            return false;
        }

        for (int i = 0; i < resIds.length; i++) {
            View view = rootViewHolder.findViewById(resIds[i]);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * Null elements are skipped, and only a null or empty array gives false.
     */
    public final boolean viewGONE(View... views) {
        if (views == null || views.length == 0) {
            return false;
        }

        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        return true;
    }

    public final boolean viewINVISIBLE(View... views) {
        if (views == null || views.length == 0) {
            return false;
        }

        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }

    public final boolean viewVISIBLE(View... views) {
        if (views == null || views.length == 0) {
            return false;
        }

        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    public void runOnUiThread(Runnable runnable){
        // getView() is null before onCreateView returns and after onDestroyView, so a call at
        // those times throws a NullPointerException. Otherwise the runnable is queued through the
        // view and runs later on the main thread.
        getView().post(runnable);
    }

    /**
     * By default the back press is reported as not handled.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
