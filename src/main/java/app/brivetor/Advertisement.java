/*
 * Holds one advertisement entry parsed from a JSON object. Value equality covers all eight fields,
 * so entries can be compared or used as hash keys.
 */
package app.brivetor;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {

    protected int positionId;
    protected int issuePositionId;
    protected int groupId;          // read from "pdfPlace"
    protected String image;
    protected String modified;
    protected String linkText;
    protected String url;
    protected String subline;

    public Advertisement() {}

    /**
     * Only positionId is required: a missing or non-integer value makes getInt throw
     * JSONException. Missing numbers default to -1 and missing strings to null, so an absent key
     * can be told apart from a real value. The group id comes from the "pdfPlace" key, not a key
     * named after the field.
     */
    public static Advertisement fromJson(JSONObject advert) throws JSONException {

        Advertisement a = new Advertisement();

        a.positionId = advert.getInt("positionId");
        a.issuePositionId = advert.optInt("issuePositionId", -1);
        a.image = advert.optString("image", null);
        a.modified = advert.optString("modified", null);
        a.linkText = advert.optString("linkText", null);
        a.groupId = advert.optInt("pdfPlace", -1);
        a.url = advert.optString("url", null);
        a.subline = advert.optString("subline", null);

        return a;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Because the classes are compared exactly, an instance of a subclass never equals a plain
        // Advertisement, even when every field matches.
        if (o == null || Advertisement.class != o.getClass())
            return false;

        Advertisement that = (Advertisement) o;

        if (this.positionId != that.positionId)
            return false;

        if (this.issuePositionId != that.issuePositionId)
            return false;

        if (this.groupId != that.groupId)
            return false;

        if (!Objects.equals(this.image, that.image))
            return false;

        if (!Objects.equals(this.modified, that.modified))
            return false;

        if (!Objects.equals(this.linkText, that.linkText))
            return false;

        if (!Objects.equals(this.url, that.url))
            return false;

        return Objects.equals(this.subline, that.subline);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always get equal hashes.
        return Objects.hash(positionId, issuePositionId, groupId, image, modified, linkText, url, subline);
    }

    @Override
    public String toString() {
        return "Advertisement{" +
                "mPositionId=" + positionId +
                ", mIssuePositionId=" + issuePositionId +
                ", mGroupId=" + groupId +
                ", mImage='" + image + '\'' +
                ", mModified='" + modified + '\'' +
                ", mLinkText='" + linkText + '\'' +
                ", mUrl='" + url + '\'' +
                ", mSubline='" + subline + '\'' +
                '}';
    }

}
