package com.obnomex.app;

import android.net.Uri;
import android.webkit.CookieManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.HttpRequestFactory;

import app.brivetor.ExternalAboAccess;
import app.brivetor.Issue;
import app.brivetor.Product;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * External abo of a user logged in at the publisher's SSO. Login, token and hash are kept in the
 * abo's encrypted file (see ExternalAboAccess.save/load). A check asks the validation service
 * named by the server config's settings key "ssoCheckUrl" with the parameters h, l and t; it
 * answers {"status": "ok" | "invalid", "access": true | false}.
 */
public class SsoAccessCheck extends ExternalAboAccess {

    public static final int SSO_ABO_ID = 1;
    public static final String K_SSO_CHECK_URL = "ssoCheckUrl";
    /**
     * Host of the article pages; the SSO cookie is set and read there (see WebViewUtils).
     */
    public static final String COOKIE_DOMAIN = "app.regionalnews.example";

    private String login;
    private String token;
    private String hash;
    private Date loginDate;
    /**
     * Whether the last valid check granted access to paid content.
     */
    private boolean access;

    /**
     * The saved login, read from the abo's file. Without a saved login all values stay null.
     */
    public SsoAccessCheck() {
        super(SSO_ABO_ID, false);
        load();
    }

    /**
     * A new login as the login page or the SSO cookie hands it over; it counts only after a valid
     * check.
     */
    public SsoAccessCheck(String login, String token, String hash) {
        super(SSO_ABO_ID, true);
        this.login = login;
        this.token = token;
        this.hash = hash;
        this.loginDate = currentDate();
    }

    public String getLogin() {
        return login;
    }

    /**
     * Logged in: a login is held and its last check is still valid (grace period included).
     */
    public boolean isAuthenticated() {
        return login != null && isValid();
    }

    /**
     * The login grants access to paid content.
     */
    public boolean getAccess() {
        return access && isAuthenticated();
    }

    /**
     * Removes the login with its file and reports the logout.
     */
    public void logout() {
        removeAbo();
        reportLogout();
        login = null;
        token = null;
        hash = null;
        access = false;
    }

    /**
     * Sets the cookie "sso=h=<hash>&l=<login>&t=<token>" for the article pages, so they see the
     * login too.
     */
    public void setSsoCookie() {
        if (login == null || token == null || hash == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(COOKIE_DOMAIN, "sso=h=" + hash + "&l=" + login + "&t=" + token + "; path=/");
        cookieManager.flush();
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        return getAccess();
    }

    /**
     * The issue's products, when the login grants access; null otherwise.
     */
    @Override
    public String[] getDocAccessProducts(Issue issue) {
        if (!getAccess()) {
            return null;
        }
        List<Product> products = issue.getProducts(false);
        String[] ids = new String[products.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = products.get(i).getProductId();
        }
        return ids;
    }

    /**
     * Without a configured validation URL, or when the service cannot be reached, the check
     * fails and the login is not trusted beyond its grace period.
     */
    @Override
    protected ValidityStatus checkValidity() {
        if (login == null || token == null || hash == null) {
            return ValidityStatus.INVALID;
        }
        String checkUrl = getCheckUrl();
        if (checkUrl == null) {
            return ValidityStatus.FAILED_TO_CHECK;
        }
        Uri uri = Uri.parse(checkUrl).buildUpon()
                .appendQueryParameter("h", hash)
                .appendQueryParameter("l", login)
                .appendQueryParameter("t", token)
                .build();
        HttpRequestFactory.HttpResult result = App.getInstance().getCacheStore().newGet(uri).execute3();
        if (result == null || !result.isOk()) {
            return ValidityStatus.FAILED_TO_CHECK;
        }
        if (result.getCode() == 401 || result.getCode() == 403) {
            return ValidityStatus.INVALID;
        }
        if (result.getCode() != 200 || result.getBody() == null) {
            return ValidityStatus.FAILED_TO_CHECK;
        }
        try {
            JSONObject answer = new JSONObject(result.getBody().trim());
            String status = answer.optString("status", "");
            if (status.equalsIgnoreCase("ok")) {
                access = answer.optBoolean("access", false);
                return ValidityStatus.VALID;
            } else if (status.equalsIgnoreCase("invalid")) {
                access = false;
                return ValidityStatus.INVALID;
            }
        } catch (Throwable t) {
            // an unreadable answer counts as a failed check
        }
        return ValidityStatus.FAILED_TO_CHECK;
    }

    private static String getCheckUrl() {
        AppSession session = App.getInstance().getInitState();
        if (session == null || session.getDataStore() == null || session.getDataStore().getSettings() == null) {
            return null;
        }
        String url = session.getDataStore().getSettings().optString(K_SSO_CHECK_URL, "");
        return url.length() > 0 ? url : null;
    }

    @Override
    protected boolean writeExtra(DataOutput out) throws IOException {
        out.writeUTF(login == null ? "" : login);
        out.writeUTF(token == null ? "" : token);
        out.writeUTF(hash == null ? "" : hash);
        out.writeLong(loginDate == null ? 0l : loginDate.getTime());
        out.writeBoolean(access);
        return true;
    }

    @Override
    protected boolean readExtra(DataInput in) throws IOException {
        login = emptyToNull(in.readUTF());
        token = emptyToNull(in.readUTF());
        hash = emptyToNull(in.readUTF());
        long time = in.readLong();
        loginDate = time == 0l ? null : new Date(time);
        access = in.readBoolean();
        return login != null;
    }

    private static String emptyToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    @Override
    protected Date getLoginDate() {
        return loginDate;
    }

    @Override
    protected String getLoginToken() {
        return token;
    }
}
