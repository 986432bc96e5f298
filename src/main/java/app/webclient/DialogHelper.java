/*
 * Builds and shows alert dialogs and toasts against the app's current activity. Callers get a
 * DialogBuilder from createDialog or createDialogFromResource, set text, buttons and cancel
 * behaviour through chained setters, then call show2. show2 posts to the UI thread, builds the
 * AlertDialog on first show or when the activity has changed, and shows it. The builder is also
 * its own Runnable, so it can be posted to dismiss its dialog after dismissDelay milliseconds.
 */
package app.webclient;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DispatchableTask;

import app.res.StyleResourceIds;

public class DialogHelper {


    /**
     * Inner class, so each builder is created through a DialogHelper instance; it keeps the
     * settings and, once shown, the built dialog that later show2 calls reuse.
     */
    public class DialogBuilder implements Runnable{
        protected CharSequence message;
        /**
         * Null until show2 first builds it; run() dismisses this instance.
         */
        protected AlertDialog dialog;
        protected CharSequence title;
        protected DispatchableTask positiveListener;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected DispatchableTask negativeListener;
        protected DispatchableTask neutralListener;
        protected DispatchableTask cancelListener;
        /**
         * When true, touching outside never dismisses the dialog, and back does not cancel it
         * unless a cancelListener is set.
         */
        protected boolean notCancelable = false;
        /**
         * Milliseconds before automatic dismissal after showing; zero or negative leaves the
         * dialog open.
         */
        protected int dismissDelay = 0;

        /**
         * Event name and payload posted through EventPoster on a positive click, used only when no
         * positiveListener is set; the negative and neutral pairs follow the same rule.
         */
        protected String positiveEventName;
        protected Object positiveEventData;
        protected String negativeEventName;
        protected Object negativeEventData;
        protected String neutralEventName;
        protected Object neutralEventData;

        public DialogBuilder(CharSequence message) {
            this.message = message;
        }

        /**
         * Reads the fields at call time, so settings changed after a show only apply when show2
         * rebuilds the dialog; a null text means that button is left out.
         */
        protected AlertDialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity(),StyleResourceIds.AppTheme_Dialog);
            if (message != null)
                builder.setMessage(message);

            if (title != null)
                builder.setTitle(title);


            // Per button, a DispatchableTask listener wins over an event name; with neither, the
            // button only closes the dialog.
            if (positiveText != null){
                if(positiveListener != null)
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveListener.dispatch();
                        }
                    });
                else if(positiveEventName != null)
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventPoster.post(positiveEventName, positiveEventData);
                        }
                    });
                else builder.setPositiveButton(positiveText, null);
            }
            if (negativeText != null){
                if(negativeListener != null)
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negativeListener.dispatch();
                        }
                    });
                else if(negativeEventName != null)
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventPoster.post(negativeEventName, negativeEventData);
                        }
                    });
                else builder.setNegativeButton(negativeText, null);
            }
            if (neutralText != null){
                if(neutralListener != null)
                    builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            neutralListener.dispatch();
                        }
                    });
                else if(neutralEventName != null)
                    builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventPoster.post(neutralEventName, neutralEventData);
                        }
                    });
                else builder.setNeutralButton(neutralText, null);
            }

            // A cancel listener takes precedence: with one set, setCancelable(false) is skipped,
            // so back still cancels and fires the listener even when notCancelable is true.
            if(cancelListener != null){
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelListener.dispatch();
                    }
                });
            }else if (notCancelable) {
                builder.setCancelable(false);
            }


            AlertDialog dialog = builder.create();

            // Set on the built dialog because AlertDialog.Builder offers no touch-outside option.
            if (notCancelable){
                dialog.setCanceledOnTouchOutside(false);
            }

            return dialog;
        }

        public DialogBuilder setNotCancelable(boolean notCancelable){
            this.notCancelable = notCancelable;
            return this;
        }

        /**
         * The resource is resolved at call time, so later resource lookups do not change the
         * button text.
         */
        public DialogBuilder setNeutralButton(@StringRes int textId, final DispatchableTask listener){
            return setNeutralButton(App.getInstance().getText(textId),listener);
        }

        /**
         * Clearing the event pair makes the new listener, or a plain closing button when it is
         * null, replace any earlier event binding.
         */
        public DialogBuilder setNeutralButton(CharSequence text, final DispatchableTask listener){
            this.neutralText = text;
            this.neutralListener = listener;
            neutralEventName = null;
            neutralEventData = null;
            return this;
        }

        public DialogBuilder setNegativeButton(@StringRes int textId, final DispatchableTask listener){
            return setNegativeButton(App.getInstance().getText(textId),listener);
        }

        /**
         * Same replacement rule as setNeutralButton.
         */
        public DialogBuilder setNegativeButton(CharSequence text, final DispatchableTask listener){
            this.negativeText = text;
            this.negativeListener = listener;
            negativeEventName = null;
            negativeEventData = null;
            return this;
        }

        public DialogBuilder setPositiveButton(@StringRes int textId, final DispatchableTask listener){
            return setPositiveButton(App.getInstance().getText(textId),listener);
        }

        /**
         * Same replacement rule as setNeutralButton.
         */
        public DialogBuilder setPositiveButton(CharSequence text, final DispatchableTask listener){
            this.positiveText = text;
            this.positiveListener = listener;
            positiveEventName = null;
            positiveEventData = null;
            return this;
        }

        public DialogBuilder setTitle(@StringRes int titleId){
            return setTitle(App.getInstance().getText(titleId));
        }

        public DialogBuilder setTitle(CharSequence charSequence){
            this.title = charSequence;
            return this;
        }

        /**
         * Returns at once; building and showing happen later on the UI thread.
         */
        public void show2(){
            App.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The old dialog is reused only while it belongs to the current activity;
                        // after the activity changes, a fresh one is built from the current
                        // settings.
                        if(dialog == null || dialog.getContext() != App.getInstance().getCurrentActivity()){
                            dialog = createDialog();
                        }
                        dialog.show();
                        // Posts this builder on the current activity's decor view, so with
                        // dismissDelay 3000, run() closes the dialog three seconds after it
                        // appears.
                        if(dismissDelay>0)App.getInstance().getCurrentActivity().getWindow().getDecorView().postDelayed(DialogBuilder.this,dismissDelay);
                    }catch (Throwable e){
                        // Failures while building or showing are only printed and never reach the
                        // caller.
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * for dismiss delay
         */
        @Override
        public void run() {
            // Any error thrown by dismiss is ignored.
            try{
                dialog.dismiss();
            }catch (Throwable e){

            }

        }
    }


    /**
     * The message is resolved now; nothing appears until show2 is called.
     */
    public DialogBuilder createDialogFromResource(@StringRes int textId){
        return new DialogBuilder(App.getInstance().getString(textId));
    }

    public DialogBuilder createDialog(CharSequence message){
        return new DialogBuilder(message);
    }



    public void showToastResource(@StringRes int textResourceId){
        showToast(App.getInstance().getString(textResourceId));
    }

    /**
     * Safe to call from any thread because the toast is posted to the UI thread; errors are
     * printed, not thrown.
     */
    public void showToast(final CharSequence message){
        App.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Toast.makeText(App.getInstance().getCurrentActivity(),message, Toast.LENGTH_LONG).show();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });
    }

}
