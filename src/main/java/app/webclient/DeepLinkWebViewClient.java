/*
 * Decides which URLs a WebView should handle itself: the app's browser policy gets first say, then
 * any registered deeplink handler, then mailto links go to an email app, and anything else falls
 * back to the WebView's default loading.
 */
package app.webclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.deeplinks.DeeplinkHandler;
import com.obnomex.deeplinks.DeeplinkRegistry;
import com.obnomex.p4p.core.App;

import app.res.StringResources;

public class DeepLinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // A true result from the policy means it consumed the URL, so the WebView does not load
        // it.
        if(App.getInstance().getBrowserPolicy().handleUrl(url))return true;

        //check for app specific deeplinks
        DeeplinkHandler handler =  DeeplinkRegistry.findHandler(url);
        if(handler!=null){
            handler.handleUrl(url);
            return true;
        }

        if(url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setType("message/rfc822");
            i.setData(Uri.parse(url));
            try{
                App.getInstance().getCurrentActivity().startActivity(i);
                return true;
            }catch (ActivityNotFoundException e) {
                // Returning true here too keeps the WebView from loading the mailto URL itself
                // after the no-app message.
                App.getInstance().getStatsPolicy().createDialogFromResource(StringResources.noEmailAppFound).show2();
                return true;
            }catch (Throwable e){

            }
        }



        return super.shouldOverrideUrlLoading(view, url);
    }
}
