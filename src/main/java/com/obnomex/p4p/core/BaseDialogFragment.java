/*
 * Gives dialog fragments shared helpers: a lifecycle-state check, tablet or smartphone queries
 * passed on to the host activity, keyboard hiding, null-tolerant visibility toggles, a
 * dismiss-button binder and a back-key hook. The dialog built in onCreateDialog sends every back
 * press through handleBackPressed before the default behaviour, so a subclass takes over back
 * handling by overriding that one method. The tablet and smartphone queries need the fragment to
 * be attached to an activity that is a P4PBaseActivity.
 */
package com.obnomex.p4p.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

@SuppressWarnings("Lint")
public class BaseDialogFragment extends DialogFragment {

    /**
     * True only between onResume and the start of removal, so callbacks that arrive after
     * dismissal has begun, or before the dialog is resumed, can drop their event.
     */
    public boolean canHandleUIEvent() {
        return isResumed() && !isRemoving();
    }

    public boolean isTabletUi() {
        // While detached, getP4PBaseActivity returns null, so this call throws a
        // NullPointerException.
        return (getP4PBaseActivity().isTabletUi());
    }

    public boolean isSmartphoneUi() {
        return (getP4PBaseActivity().isSmartphoneUi());
    }

    /**
     * Plain cast of getActivity(): it is null while detached and throws ClassCastException if the
     * host activity is not a P4PBaseActivity.
     */
    public P4PBaseActivity getP4PBaseActivity() {
        return (P4PBaseActivity) getActivity();
    }

    public void hideKeyboard(View v) {
        try {
            // Any failure, such as a detached fragment or a null view, is swallowed, so the call
            // never throws and the keyboard may simply stay open.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        } catch (Throwable e1) {
        }
    }

    /**
     * ----- RemoveViews -----
     */
    public final boolean viewGONE(View rootViewHolder, int resId) {
        // A call with a single id resolves to this fixed-arity overload rather than the varargs
        // one, because Java prefers fixed arity. Unlike the varargs form, it reports false when
        // the id is not found under the root.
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
     * Returns true whenever the root and id list are present, even if none of the ids exist. Ids
     * not found under the root are skipped silently, so viewGONE(root, a, b) with only a present
     * hides a and still returns true.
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
     * Null entries are skipped, and the result is false only for a null or empty array, not when
     * every element is null.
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

    /**
     * One listener instance is shared by every button bound through addDismissBtn, and each click
     * closes this dialog.
     */
    private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void addDismissBtn(View v, int btnResId) {
        try {
            // A null root or a missing id makes this line throw. The error is swallowed, so
            // nothing is bound and no error surfaces.
            v.findViewById(btnResId).setOnClickListener(mDismissFragmentOnClickHandler);
        } catch (Throwable e) {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Anonymous Dialog using the fragment's theme, so the back key is caught at the dialog and
        // never reaches the activity's own back handling.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                // A true result consumes the press, and false falls through to the default, which
                // cancels the dialog when it is cancelable.
                if (handleBackPressed()) {
                    return;
                }
                super.onBackPressed();
            }

        };
    }

    /**
     * By default every back press is declined; a subclass returns true to keep the dialog open and
     * handle the key itself.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
