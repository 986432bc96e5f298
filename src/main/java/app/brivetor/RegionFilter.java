/*
 * Decides which issue groups are shown, using exclusion lists from the "selectedRegions"
 * preference. That preference is a JSON object whose keys are parent group ids and whose values
 * are arrays of child group ids to hide.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionFilter {

    private JSONObject selections;

    public RegionFilter() {
        try {
            String json = App.getInstance().getDefaultPreferences().getString("selectedRegions", null);
            if (json != null && json.length() > 0) {
                selections = new JSONObject(json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing, empty or unparsable preference text leaves an empty selection, which allows
        // every group.
        if (selections == null) selections = new JSONObject();
    }

    public boolean allowsItem(Issue i) {
        return allowsRegion(i.getGroup());
    }

    /**
     * Example: with {"7":[3,5]}, a group with id 5 under parent 7 is rejected and one with id 4 is
     * allowed. A null group is always rejected.
     */
    public boolean allowsRegion(IssueGroup region) {
        if (region == null) return false;
        JSONArray arr = selections.optJSONArray(region.getParentGroupId()+"");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                if (arr.optInt(i) == region.getId()) {
                    return false;
                }
            }
        }
        return true;
    }

}
