/*
 * Decides whether the app version is below a required minimum. The minimum is taken from the
 * per-locale "minVersion" map inside the "Android" object of the config settings. It comes instead
 * from config.getMinAndroidAppVersion() whenever the settings, that object, the map or a matching
 * valid entry is missing.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.util.VersionComparator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MinVersionChecker {

    private AppConfig config;

    public MinVersionChecker(AppConfig config){

        this.config = config;

    }

    private String findLocalizedValue(HashMap<String,String> dict){

        // Tries ever shorter prefixes of the locale string, for example "de_AT", "de_A", "de_",
        // "de" and "d", then the "default" key; returns null if none matches.
        String loc = App.getInstance().getSubscriptionPolicy().getLocale().toString();

        for (int i=0; i<loc.length(); i++){

            String locSegment = loc.substring(0, loc.length()-i);
            if (dict.containsKey(locSegment)){
                return dict.get(locSegment);
            }

        }

        if (dict.containsKey("default")){
            return dict.get("default");
        }

        return null;
    }

    /**
     * The config parameter shadows the field: here it is the "Android" settings object, which may
     * be null.
     */
    private boolean checkAndroidVersion(JSONObject config, String currentVersion){

        if (config==null){
            return isBelowFallback(currentVersion);
        }

        JSONObject minV = config.optJSONObject("minVersion");
        if (minV==null){
            return isBelowFallback(currentVersion);
        } else {
            // the min versions are given per locale, so find the one for the current locale.
            HashMap<String,String> versions = new HashMap<>();
            Iterator<String> keys = minV.keys();

            while (keys.hasNext()){
                String locid = keys.next();
                String versionString = minV.optString(locid);
                // keep only valid version strings
                if (isVersionString(versionString)){
                    versions.put(locid, versionString);
                }
            }

            String theLocalizedVersionString = findLocalizedValue(versions);

            if (theLocalizedVersionString==null || theLocalizedVersionString.length()==0){
                return isBelowFallback(currentVersion);
            }

            // True exactly when the comparator returns -1 for the pair (minimum, current); any
            // other result means not below.
            return VersionComparator.compareVersionStrings(theLocalizedVersionString, currentVersion)==-1;

        }

    }

    private boolean isVersionString(String s){
        return s!=null && s.length()!=0 && !Pattern.matches(".*[a-zA-Z].*", s);
    }

    private boolean isBelowFallback(String currentVersion){
        return VersionComparator.compareVersionStrings(this.config.getMinAndroidAppVersion(), currentVersion)==-1;

    }


    /**
     *
     * @param minAppVersionString the version to check
     * @return true: is below min version
     */
    public boolean isBelowMinVersion(String minAppVersionString) {

        // Null settings go straight to the fallback; a missing "Android" object reaches
        // checkAndroidVersion as null and ends the same way.
        JSONObject jo = this.config.getSettings();

        if(jo!=null) {
            jo = jo.optJSONObject("Android");

            return checkAndroidVersion(jo, minAppVersionString);

        }else{
            return isBelowFallback(minAppVersionString);
        }
    }
}
