/*
 * Routes a URL into an open article view. When the current activity is the main activity and
 * reports an article fragment, the URL is posted as a LOAD_URL event and counted as handled.
 * Otherwise false leaves the URL to other handling.
 */
package com.obnomex.app.policy;

import com.obnomex.app.MainActivity;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import browser.Policy;

public class ArticleUrlPolicy extends Policy {

    @Override
    public boolean handleUrl(String url) {
        P4PBaseActivity p4PBaseActivity = App.getInstance().getCurrentActivity();
        if (p4PBaseActivity instanceof MainActivity) {
            if(((MainActivity)p4PBaseActivity).isArticleFragmentPresent()){
                EventPoster.post("LOAD_URL", url);
                return true;
            }
        }
        return false;
    }

}
