/*
 * Lets the user enter a coupon code and redeem it through the app's access policy. A click
 * disables the button, trims the input and starts a request, keeping the returned CouponRedeem.
 * Status updates arrive as evCouponRequestStatusUpdate events, and uiEvent acts only on the update
 * for the stored request. Error states show a failure dialog and re-enable the button, in-progress
 * states keep it disabled, and success clears the input and shows a success dialog.
 */
package app.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.p4p.policies.access.AccessManager.CouponRedeem;
import com.obnomex.p4p.policies.access.AccessManager.CouponRedeem.CouponRedeemState;

import de.inFrankenNews.news.R;

public class RedeemCouponFragment extends BaseFragment implements EventListener, View.OnClickListener {
    private static final String TAG = RedeemCouponFragment.class.getSimpleName();


    private EditText mCouponInput;
    private TextView mRedeemCodeButton;
    /**
     * The request currently awaited; updates for any other CouponRedeem object are ignored by
     * identity comparison.
     */
    private CouponRedeem mCurrCouponRequest;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_coupon, container, false);
        
        mCouponInput = view.findViewById(R.id.redeem_coupon_input);
        mRedeemCodeButton = view.findViewById(R.id.redeem_coupon);
        mRedeemCodeButton.setOnClickListener(this);
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventPoster.register("evCouponRequestStatusUpdate", this);

        mRedeemCodeButton.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        if(v == mRedeemCodeButton) {
            mRedeemCodeButton.setEnabled(false);
            // The button is disabled before the input is checked, so an empty or blank code such
            // as "   " re-enables it at once without sending a request.
            String coupon = mCouponInput.getText().toString().trim();
            if(coupon.length() == 0) {
                onProgressFinished();
                return;
            }

            onProgressStarted();
            // The listener is registered before the request starts, so it is in place for the
            // first status update.
            EventPoster.register("evCouponRequestStatusUpdate", this);
            mCurrCouponRequest = App.getInstance().getAccessPolicy().redeemCoupon(coupon);
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if (!canHandleUIEvent())
            return false;

        if (event.equals("evCouponRequestStatusUpdate")) {
            // Updates that belong to another request, or that arrive before any request was made,
            // are ignored.
            if(mCurrCouponRequest == null || !(data == mCurrCouponRequest))
                return true;

            CouponRedeem redeem = (CouponRedeem) data;
            CouponRedeemState state = redeem.getState2();
            String errorMsg = "";

            // All four error states map to the same failure message, so each of them reaches the
            // dialog below.
            if(state == CouponRedeemState.ERROR_NOT_EXISTS) {
                errorMsg = getString(R.string.redeem_coupon_message_fail);
            }
            else if (state == CouponRedeemState.ERROR_NOT_VALID_YET) {
                errorMsg = getString(R.string.redeem_coupon_message_fail);
            }
            else if (state == CouponRedeemState.ERROR_NOT_VALID_FOR_APP) {
                errorMsg = getString(R.string.redeem_coupon_message_fail);
            }
            else if (state == CouponRedeemState.ERROR_REQUEST_OR_COMM_FAILED) {
                errorMsg = getString(R.string.redeem_coupon_message_fail);
            }
            else if (state == CouponRedeemState.IN_PROGRESS
                || state == CouponRedeemState.SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS ) {
                onProgressStarted();
                return true;
            }
            else if (state == CouponRedeemState.SUCCESS_ACCESS_UPDATED) {
                onAboCodeSuccess();
                return true;
            }

            // States not matched above leave errorMsg empty and fall through to return true with
            // no change to the UI.
            if (!errorMsg.isEmpty()) {
                App.getInstance().getStatsPolicy().createDialog(errorMsg).setPositiveButton(getString(R.string.ok), null).show2();
                onProgressFinished();
                return false;
            }

            return true;
        }
        return false;
    }

    private void onProgressStarted() {
        App.getInstance().hideKeyboard();
        mRedeemCodeButton.setEnabled(false);
    }

    private void onProgressFinished() {
        mRedeemCodeButton.setEnabled(true);
    }
    
    /**
     * Re-enables the button, clears the entered code and shows the success message from resources.
     */
    private void onAboCodeSuccess() {
        onProgressFinished();
        mCouponInput.setText(null);
        App.getInstance().getStatsPolicy().createDialogFromResource(R.string.redeem_coupon_message_success).setPositiveButton(getString(R.string.ok), null).show2();
    }
}
