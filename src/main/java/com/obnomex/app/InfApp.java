/*
 * Application subclass that wires this app's policies into the base App and offers lookups over
 * the current session. Each create* factory returns this app's concrete policy or manager.
 * createAppSettings loads AppConfig first, then returns settings whose getters read
 * AppConfig.current on every call. The lookup helpers read the base App's init state and return
 * null when the session, its info, the named group or the named entry is missing; loadFeeds fills
 * the list that getFeeds returns.
 */
package com.obnomex.app;

import app.feed.FeedLink;
import bookmarks.Logging;
import app.notifications.NotificationHelper;
import app.brivetor.ExternalAboAccess;
import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.brivetor.Product;
import tools.ConfigLoader;

import com.obnomex.app.model.CategoryList;
import com.obnomex.app.model.PushSwitchList;
import com.obnomex.app.policy.ArticlePushPolicy;
import com.obnomex.app.policy.ArticleUrlPolicy;
import com.obnomex.app.policy.DocAccessPolicy;
import com.obnomex.app.policy.IssueAutoDeletePolicy;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.app.policy.PushMessagePolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksPolicy;

import com.obnomex.p4p.autodelete.AutoDeletePolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSettings;
import com.obnomex.p4p.core.AppSession;

import com.obnomex.p4p.policies.access.AccessManager;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.push.FcmPushReceiver;
import com.obnomex.p4p.policies.push.PushChannelManager;
import com.obnomex.p4p.policies.userissues.UserIssuesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InfApp extends App {

    public static Map<String, Integer> tabIdMap = new HashMap<String, Integer>();
    /**
     * Raw app config string from the currently loaded AppConfig.
     */
    public String getAppConfigString() {
        return AppConfig.current.appConfig;

    }

    /**
     * Only valid while App.getInstance() is an InfApp; otherwise the cast throws ClassCastException.
     */
    public static InfApp getInstance() {

        return(InfApp) App.getInstance();
    }

    public PushChannelManager getPushPolicy() {

        // Casts the base push policy, so it throws ClassCastException if that policy is not a
        // PushChannelManager.
        return(PushChannelManager)super.getPushPolicy();
    }

    /**
     * Returns the first external abo that is an SsoAccessCheck, or null when there are no abos or
     * none match.
     */
    public SsoAccessCheck findFirstLocalAbo() {
        if(hasExternalAbos()) {
            for(ExternalAboAccess currAbo:App.getInstance().getAccessPolicy().getAllExternalAbos()) {
                if(currAbo instanceof SsoAccessCheck)
                    return(SsoAccessCheck)currAbo;
            }
        }
        return null;
    }
    /**
     * Linear scan over every session document comparing its "articleId" property; articleId must
     * be non-null because equals is called on it. Returns the first match, or null.
     */
    public Issue findArticleById(String articleId){
        if(App.getInstance().getInitState()!=null && App.getInstance().getInitState().getSessionInfo()!=null)
        for(Issue issue:App.getInstance().getInitState().getSessionInfo().getAllDocuments()){
            if(articleId.equals(issue.getProperty("articleId"))){
                return issue;
            }
        }
        return null;
    }
    /**
     * Current issue of the "MAIN" group, or null when there is no session, no session info or no
     * such group.
     */
    public  Issue getMainEntry(){
        AppSession session=App.getInstance().getInitState();
        if(session!=null && session.getSessionInfo()!=null) {
            IssueGroup group=session.getSessionInfo().findGroup("MAIN");
            if(group==null)
                return null;
            return group.getCurrentIssue();
        }
        return null;
    }
    /**
     * Starts empty and is replaced wholesale by each loadFeeds call.
     */
    private List<FeedLink> feeds=new ArrayList<FeedLink>();

    public List<FeedLink> getFeeds() {
        return feeds;
    }
    /**
     * Data of the "p4pNewsCategories" init entry cast to CategoryList, or null when the session or
     * entry is missing; data of another type throws ClassCastException.
     */
    public CategoryList getNewsCategories(){

        if (App.getInstance().getInitState() != null
                && App.getInstance().getInitState().getEntry("p4pNewsCategories") != null) {
            return (CategoryList) App.getInstance().getInitState().getEntry("p4pNewsCategories").getData();
        }

        return null;
    }

    /**
     * First product in the "MAIN" group whose type equals the given one; null if none matches or
     * the session, its info or the group is missing.
     */
    public Product findItemByType(Product.ProductType type) {
        AppSession session = App.getInstance().getInitState();

        if(session != null && session.getSessionInfo() != null) {
            IssueGroup group = session.getSessionInfo().findGroup("MAIN");
            if(group == null)
                return null;
            List<Product> prods=group.getProducts();
            for(Product curr:prods) {
                if(curr.getType()==type) {
                    return curr;
                }
            }
        }
        return null;
    }
    /**
     * Parses the string as a JSON array and turns each object into a FeedLink carrying onTap.
     */
    public void loadFeeds(String xml,String onTap) {
        JSONArray arr = null;
        try {
            // The list is replaced before parsing, so after a JSONException the previous feeds are
            // gone and only entries parsed before the error remain: with five entries and a
            // malformed third, two are kept.
            feeds=new ArrayList<FeedLink>();
            arr = new JSONArray(xml);
            for(int i = 0; i < arr.length(); i++) {
                feeds.add(new FeedLink(arr.getJSONObject(i),onTap));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same lookup as getNewsCategories, for the "p4pPusheSwitches" entry cast to PushSwitchList.
     */
    public  PushSwitchList getPushSwitches() {

        if (App.getInstance().getInitState() != null
                && App.getInstance().getInitState().getEntry("p4pPusheSwitches") != null) {
            return (PushSwitchList) App.getInstance().getInitState().getEntry("p4pPusheSwitches").getData();
        }

        return null;
    }

    /**
     * True only when the access policy reports a non-null, non-empty list of external abos.
     */
    public boolean hasExternalAbos() {

        List<ExternalAboAccess> exAbos=App.getInstance().getAccessPolicy().getAllExternalAbos();

        return exAbos!=null && exAbos.size()>0;
    }


    @Override
    public void onCreate() {
        // Base setup runs first, then ConfigLoader loads.
        super.onCreate();
        ConfigLoader.INSTANCE.load();
    }


    @Override
    protected AppInitPolicy createAppInitPolicy() {
        return new P4pInitPolicy();
    }

    @Override
    protected AppSettings createAppSettings() {
        // AppConfig is loaded before the settings object is handed back; each getter reads
        // AppConfig.current when called, so a later reload changes what it returns.
        AppConfig.load();
        return new AppSettings() {
            @Override
            public String getAppId() {

                return AppConfig.current.appId;
            }

            @Override
            public String getAppKey() {

                return AppConfig.current.appKey;
            }

            @Override
            public String getGroupId() {

                return AppConfig.current.groupId;
            }

            @Override
            public String getBaseUrl() {

                return AppConfig.current.baseUrl;
            }

            @Override
            public String getCatalogUrl() {
                return AppConfig.current.catalogUrl;
            }

            @Override
            public String getServiceUrl() {
                return AppConfig.current.serviceUrl;
            }

            @Override
            public String getShopUrl() {
                return AppConfig.current.shopUrl;
            }

            @Override
            public String getPushUrl() {
                return AppConfig.current.pushUrl;
            }

            @Override
            public String getTrackingId() {
                return AppConfig.current.trackingId;
            }

            @Override
            public String getTermsUrl() {
                return  AppConfig.current.termsUrl;
            }

            @Override
            public String getPrivacyUrl() {
                return  AppConfig.current.privacyUrl;
            }

            @Override
            public String getAppPackage() {
                // A fixed package name, the only setting not read from AppConfig.
                return "com.example.app";
            }
        };
    }


    @Override
    protected browser.Policy createUrlPolicy() {
        return new ArticleUrlPolicy();
    }



    @Override
    protected NotificationHelper createNotificationHelper() {
        return new ArticlePushPolicy();
    }

    @Override
    protected FcmPushReceiver createPushReceiver() {
        return new PushMessagePolicy();
    }




    @Override
    protected Logging createLogging() {
        return new CloudBookmarksPolicy();
    }
    @Override
    public AutoDeletePolicy createAutoDeletePolicy() {
        return new IssueAutoDeletePolicy();
    }

    @Override
    protected AccessManager createAccessManager() {

        return new DocAccessPolicy();
    }

    @Override
    protected UserIssuesManager createUserIssuesManager() {

        return new UserIssuesManager();
    }


}
