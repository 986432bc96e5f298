package app.webclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class VideoEnabledWebChromeClient extends WebChromeClient{
    private final WebViewListener listener;
    private final WebView webView;

    public VideoEnabledWebChromeClient(final WebViewListener listener, WebView webView){
        this.listener = listener;
        this.webView = webView;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(this);
        webView.addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
            webView.getSettings().setDatabasePath(databasePath);
        }

        //open files
        webView.getSettings().setAllowFileAccess(true);

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    public boolean onCreateWindow(final WebView parentView, boolean dialog,boolean userGesture, Message resultMsg) {
        WebView newWebView = new WebView(parentView.getContext());
        newWebView.setWebViewClient(new DeepLinkWebViewClient(){
            /**
             *
             * @param view WebView that catches the will-navigate
             * @param url url where the webview would navigate to
             * @return true if the url has been handled
             */
            public boolean overrideUrl(WebView view, String url){
                // maybe a deep link (external link)
                if(listener.webViewShouldOverrideUrlLoadingForNewWindow(view, url)){
                    // deep link has been opened
                    return true;
                }else
                if (listener instanceof Activity) {
                    view.setWebViewClient(null); // disable the web view client
                    newWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newWebView.stopLoading();
                                newWebView.destroy();
                            }catch (Throwable e){
                            }
                        }
                    },1000);
                    // open url
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        ((Activity) listener).startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }

                return false;
            }

            /**
             * this method gets called as soon as the webview for the new tab starts to navigate.
             * @param view
             * @param url
             * @param favicon
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page started loading, set view client null to not open any page in this new tab webview
                view.setWebViewClient(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(overrideUrl(view,request.getUrl().toString()))return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(overrideUrl(view,url))return true;
                return super.shouldOverrideUrlLoading(view, url);
            }


        });
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }


    @Override
    public void onHideCustomView() {
        listener.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
            // A video wants to be shown
            FrameLayout frameLayout = (FrameLayout) view;
            listener.onShowCustomView(view,callback);
            View focusedChild = frameLayout.getFocusedChild();
            // Set black background in order to not have white flashes while playing videos
            frameLayout.setBackgroundColor(Color.BLACK);
            if (focusedChild instanceof VideoView) {
                // Handle videos
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnCompletionListener(completionListener);
                videoView.setOnErrorListener(errorListener);
            } else {
                // Handle HTML5 video ended
                if(webView!=null&&webView.getSettings().getJavaScriptEnabled()){
                    if (focusedChild instanceof SurfaceView) {
                        // the JavaScript interface has already been registered in the constructor
                        String js="javascript:";
                        js += "var _ytrp_html5_video_last;";
                        js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                        js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                        {
                            js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                            js += "function _ytrp_html5_video_ended() {";
                            {
                                js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match the Javascript interface name and method
                            }
                            js += "}";
                            js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                        }
                        js += "}";
                        webView.loadUrl(js);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    final class VideoEndBridge{

        /**
         * This method should be called by Javascript as soon as the video has ended
         */
        // Must match Javascript interface method of VideoEnabledWebView
        @JavascriptInterface
        public void notifyVideoEnd() {
            // This code is not executed in the UI thread, so we must force that to happen
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onHideCustomView();
                }
            });
        }

    }




    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onHideCustomView();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
        }
    };


    public interface WebViewListener {
        boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView v, String url);

        void onShowCustomView(View view,CustomViewCallback cb);

        void onHideCustomView();
    }


}
