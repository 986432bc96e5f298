/*
 * Shows a list of pending in-app messages one at a time, with left and right buttons and an "n /
 * total" counter when there are several. onCreate takes the list from the arguments, and the view
 * setup wires the views and shows the first message. showInAppMsg renders the current message in a
 * WebView for HTML format or in a scrolling TextView otherwise, then reports it as seen. While
 * registered for content update events, the dialog redraws when the message on screen changes.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageSync;

import java.util.ArrayList;

import app.res.ViewIds;

public class InAppMessageDialog extends BaseMessageDialog implements EventListener {
    public static final String PENDING_MESSAGES = "pendingMessages";

    private static final String LOG_TAG = InAppMessageDialog.class.getSimpleName();
    private ArrayList<InappMessage> mInAppMsgs = null;
    private InappMessage mCurrentInAppMsg = null;

    private TextView mInAppMsgPlainTextView;
    private WebView mInAppMsgWebView;
    /**
     * Index into mInAppMsgs of mCurrentInAppMsg; the two are updated together.
     */
    private int mCurrentInAppMsgIdx;
    private ImageButton mInAppMsgLeft, mInAppMsgRight;
    private TextView mInAppMsgIndicator;
    /**
     * Moves by one in either direction only when the new index is in range, so a click at either
     * end does nothing.
     */
    private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mInAppMsgLeft) {
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
                    mCurrentInAppMsgIdx--;
                    mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
                return;
            } else if (v == mInAppMsgRight) {
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
                    mCurrentInAppMsgIdx++;
                    mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
                return;
            }
        }
    };

    /**
     * Returns false when there is no list. With three messages, index 3 or -1 is rejected and 0 to
     * 2 are accepted.
     */
    private boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
        if (mInAppMsgs == null) {
            return false;
        }
        if (newIdx >= 0 && newIdx < mInAppMsgs.size()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // Stays null when the arguments lack the key; the view setup then shows no message.
            mInAppMsgs = this.getArguments().getParcelableArrayList(PENDING_MESSAGES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(this.dialogLayoutResId, container, false);
        return this.setOnCreateViewForInAppMsg(rootView);
    }

    @Override
    public boolean handleBackPressed() {
        // Back first steps through the history of the WebView while it is shown; returning false
        // means the press was not consumed here.
        if (mInAppMsgWebView.getVisibility() == View.VISIBLE) {
            if (mInAppMsgWebView.canGoBack()) {
                mInAppMsgWebView.goBack();
                return true;
            }
        }

        return false;
    }

    /**
     * Reports mCurrentInAppMsg, which is what both callers pass, as seen: the sync confirms it
     * to the server, so it is no longer pending.
     */
    protected void onMessageLoaded(InappMessage p_msg) {
        InappMessageSync sync = App.getInstance().getInitState() == null ? null
                : App.getInstance().getInitState().getDataStore().getInAppMessage();
        if (sync != null)
            sync.confirm(mCurrentInAppMsg);
    }

    protected View setOnCreateViewForInAppMsg(View p_view) {
        this.mToolbar = p_view.findViewById(ViewIds.InAppMsgToolbarLayout);
        this.mCloseButton = p_view.findViewById(ViewIds.InAppMsg_CloseButton);
        if (this.mCloseButton != null) {
            this.mCloseButton.setOnClickListener(this.closeClickListener);
        }
        // Both content views start invisible; showInAppMsg makes the one matching the message's
        // format visible.
        mInAppMsgWebView = p_view.findViewById(ViewIds.InAppMsgWebView);
        mInAppMsgWebView.setVisibility(View.INVISIBLE);
        mInAppMsgWebView.setTag(this);
        mInAppMsgWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mInAppMsgWebView.getSettings().setAllowFileAccess(true);
        // In external link mode LinkWebViewClient routes URLs to other apps; otherwise
        // InappBrowserActivity supplies the client.
        if (opensLinksInExternalBrowser) {
            mInAppMsgWebView.setWebViewClient(new LinkWebViewClient());
        } else {
            InappBrowserActivity.attachExternalLinkClient(mInAppMsgWebView, null, true);
        }

        mInAppMsgPlainTextView = p_view.findViewById(ViewIds.InAppMsgTextView);
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

        // The navigation buttons and the counter are looked up only for more than one message, and
        // showInAppMsg touches the counter under the same condition, so the two stay in step.
        if (mInAppMsgs != null && mInAppMsgs.size() > 1) {
            mInAppMsgLeft = p_view.findViewById(ViewIds.InAppMsgToolbarBtnLeft);
            if (mInAppMsgLeft != null) {
                mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
            }
            mInAppMsgRight = p_view.findViewById(ViewIds.InAppMsgToolbarBtnRight);
            if (mInAppMsgRight != null) {
                mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
            }
            mInAppMsgIndicator = p_view.findViewById(ViewIds.InAppMsgToolbarCountTxt);
        }
        // Display always starts at the first message.
        mCurrentInAppMsgIdx = 0;
        if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
            mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
            showInAppMsg();
        }
        return p_view;
    }

    private void showInAppMsg() {
        if (mCurrentInAppMsg == null) {
            return;
        }

        if (mInAppMsgs.size() > 1) {
            // The counter is one-based: index 0 of three messages shows 1 / 3.
            mInAppMsgIndicator.setText( (mCurrentInAppMsgIdx + 1) + " / " + mInAppMsgs.size());
        }

        // Only the exact, case-sensitive format HTML goes to the WebView; any other format is
        // shown as plain text.
        if (mCurrentInAppMsg.getFormat().equals("HTML")) {
            mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
            mInAppMsgWebView.setVisibility(View.VISIBLE);
            try {
                String url = mCurrentInAppMsg.getContentUrl();
                // Without a content URL, the message text itself is passed to loadUrl.
                if (url == null) {
                    url = mCurrentInAppMsg.getMessageText();
                }
                mInAppMsgWebView.loadUrl(url);
                // Reached only when the calls above did not throw.
                onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception ex) {
                // display errors are ignored
            }

        } else {
            try {
                mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
                mInAppMsgWebView.setVisibility(View.INVISIBLE);
                mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessageText());
                onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception ex) {
                // display errors are ignored
            }
        }
    }

    @Override
    public boolean uiEvent(String key, Object value) {
        // Events that arrive while the fragment is detached or being removed are declined with
        // false.
        if(!isAdded() || isRemoving()) return false;

        if (key != null && key.equalsIgnoreCase("evInappMessageContentUpdated")) {
            InappMessage msg = (InappMessage) value;
            // Redraws only when the updated message equals the one on screen; the counter and the
            // choice of view are recomputed as well.
            if (msg.equals(mCurrentInAppMsg)) {
                showInAppMsg();
            }
        }

        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume.
        EventPoster.register("evInappMessageContentUpdated", this);
    }
}
