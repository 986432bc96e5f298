package actions;

import app.brivetor.Issue;
import app.brivetor.IssueGroup;
import app.brivetor.PdfPlaces;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What an auto-download push asks for. The push action JSON names the issues directly
 * ("pdfDocumentIds") and/or their publications ("pdfPlaceIds": the current issue of each); both
 * may be a JSON array or a comma-separated string. Without an action (a silent "content-available"
 * push) the newest issues of the catalog are meant. The ids are resolved when the download starts,
 * after the catalog has been refreshed.
 */
public class AutoDownloadAction {

    protected final JSONObject data;

    public AutoDownloadAction(JSONObject data) {
        this.data = data;
    }

    /**
     * An auto-download push is a silent trigger: it is never shown as a notification of its own.
     */
    public boolean consumesPush() {
        return true;
    }

    public int[] issueIds() {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        AppSession session = App.getInstance().getInitState();
        PdfPlaces places = session == null ? null : session.getSessionInfo();
        if (data == null) {
            List<Issue> latest = places == null ? null : places.getLatestDocuments();
            if (latest != null) {
                for (Issue issue : latest) {
                    ids.add(issue.getId());
                }
            }
        } else {
            ids.addAll(readIds(data.opt("pdfDocumentIds")));
            if (places != null) {
                for (int groupId : readIds(data.opt("pdfPlaceIds"))) {
                    IssueGroup group = places.getGroup(groupId);
                    Issue current = group == null ? null : group.getCurrentIssue();
                    if (current != null) {
                        ids.add(current.getId());
                    }
                }
            }
        }
        int[] ret = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            ret[i++] = id;
        }
        return ret;
    }

    private static Set<Integer> readIds(Object value) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                int id = arr.optInt(i, -1);
                if (id > 0) ids.add(id);
            }
        } else if (value instanceof Number) {
            ids.add(((Number) value).intValue());
        } else if (value instanceof String) {
            for (String part : ((String) value).split(",")) {
                try {
                    int id = Integer.parseInt(part.trim());
                    if (id > 0) ids.add(id);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return "AutoDownloadAction{" + data + "}";
    }
}
