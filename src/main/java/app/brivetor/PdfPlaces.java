/*
 * Holds the catalog of pdf places: top-level groups with their child groups and issues, plus
 * lookup indexes by id, by lower-cased product id, by release date and by end-of-life status.
 * readData loads the catalog from a zip whose first entry is a JSON array of groups. readCache
 * restores it from the versioned binary form that writeOptimized writes. Both methods pass this
 * instance to each group as it is built and rebuild the group indexes; readCache also indexes each
 * group's documents through addDocument. Callers then use getGroup, getDocument, findGroup,
 * getGroupsByName and findPurchaseItem.
 */
package app.brivetor;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.AssertUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

public class PdfPlaces extends com.obnomex.p4p.core.P4PDataSource.CacheableData {

    protected ArrayList<IssueGroup> groups;
    protected ArrayList<IssueGroup> nonEmptyGroups;
    protected SparseArray<IssueGroup> groupsById;
    protected SparseArray<IssueGroup> mainGroupsById;
    protected SparseArray<Issue> documentsById;
    protected HashMap<String, List<Issue>> documentsByDate;
    protected HashMap<String, List<IssueGroup>> groupsByName;
    protected List<Issue> allDocs;
    protected List<Issue> latestDocs;
    protected SparseArray<IssueGroup> eolGroupsById;

    // Reads the zipped JSON array of pdf places.
    @Override
    public void readData(final long check, final InputStream in) throws Exception {
        final long ts = System.currentTimeMillis();

        AssertUtil.assertTrue(check <= 20*1024*1024);

        ZipInputStream zin = null;
        try {
            BufferedInputStream bin = new BufferedInputStream(in);
            zin = new ZipInputStream(bin);

            // Positions the stream at the first entry; any later entries are never read.
            zin.getNextEntry();

            InputStreamReader sr = new InputStreamReader(zin, "utf-8");

            final JsonReader v = new JsonReader(sr);

            // New collections replace any earlier contents; the numbers are only initial
            // capacities.
            this.groups = new ArrayList<IssueGroup>(2000);
            this.groupsById = new SparseArray<IssueGroup>(2000);
            this.mainGroupsById = new SparseArray<IssueGroup>(2000);
            this.eolGroupsById = new SparseArray<IssueGroup>(1000);
            this.documentsById = new SparseArray<Issue>(20000);
            this.documentsByDate = new HashMap<String, List<Issue>>(10000);
            this.groupsByName = new HashMap<String, List<IssueGroup>>(10000);
            this.allDocs = new ArrayList<Issue>(20000);
            this.latestDocs = new ArrayList<Issue>();

            // The top-level value must be an array, otherwise IllegalArgumentException is thrown.
            if (v.peek() != JsonToken.BEGIN_ARRAY) {
                throw new IllegalArgumentException();
            }
            v.beginArray();
            while (v.hasNext()) {
                final IssueGroup g = IssueGroup.fromJsonReader(v, null, this);

                // Each product id of the group is indexed lower-cased, so a group with several
                // products can be found under each of them.
                for (Product p : g.getProducts()) {
                    indexGroupName(g, p.getProductId());
                }

                groups.add(g);
                // Top-level groups go into both groupsById and mainGroupsById, and children only
                // into groupsById, so mainGroupsById holds the first level alone. eolGroupsById
                // collects end-of-life groups from both levels.
                groupsById.put(g.getId(), g);
                mainGroupsById.put(g.getId(), g);
                if (g.isEol()) {
                    eolGroupsById.put(g.getId(), g);
                }

                final List<IssueGroup> children = g.getChildren();
                if (children != null) {
                    for (IssueGroup child : children) {
                        groupsById.put(child.getId(), child);
                        if (child.isEol()) {
                            eolGroupsById.put(child.getId(), child);
                        }
                    }
                }

            }
            v.endArray();
            v.close();

        } finally {
            // Closing the zip stream also closes the buffered stream and the caller's stream
            // beneath it; any error while closing is ignored.
            try {
                zin.close();
            } catch(Throwable t) {}
        }
    }

    @Override
    public void readCache(final long check, final InputStream in) throws Exception {
        DataInputStream din = new DataInputStream(in);

        this.groups = new ArrayList<IssueGroup>();
        this.groupsById = new SparseArray<IssueGroup>();
        this.mainGroupsById = new SparseArray<IssueGroup>();
        this.eolGroupsById = new SparseArray<IssueGroup>();
        this.documentsById = new SparseArray<Issue>();
        this.documentsByDate = new HashMap<String, List<Issue>>();
        this.groupsByName = new HashMap<String, List<IssueGroup>>();
        this.allDocs = new ArrayList<Issue>();
        this.latestDocs = new ArrayList<Issue>();

        // Layout: an int version that must be 1, an int group count, then each group in its own
        // serialized form.
        final int ver = din.readInt();
        if (ver != 1) throw OldCacheException.oldCacheException;
        final int count = din.readInt();
        for (int i=0; i<count; i++) {

            final IssueGroup g = new IssueGroup();
            // Assigned before readFrom, so the group already refers to this repository while it
            // reads itself.
            g.pdfPlaces = this;
            g.readFrom(din);

            for (Product p : g.getProducts()) {
                indexGroupName(g, p.getProductId());
            }

            groups.add(g);
            groupsById.put(g.getId(), g);
            mainGroupsById.put(g.getId(), g);
            if (g.isEol()) {
                eolGroupsById.put(g.getId(), g);
            }

            // Documents of the group and of its children pass through addDocument, which fills
            // documentsById, allDocs, documentsByDate and latestDocs.
            for (Issue doc : g.getDocuments()) {
                addDocument(doc);
            }

            final List<IssueGroup> children = g.getChildren();
            if (children != null) {
                for (IssueGroup child : children) {
                    groupsById.put(child.getId(), child);
                    if (child.isEol()) {
                        eolGroupsById.put(child.getId(), child);
                    }

                    for (Issue doc : child.getDocuments()) {
                        addDocument(doc);
                    }
                }
            }

        }
    }

    @Override
    public void writeOptimized(final OutputStream out) throws Exception {

        DataOutputStream dout = new DataOutputStream(out);

        final int ver = 1;
        dout.writeInt(ver);

        // Only top-level groups are written here. readCache takes the children from each group
        // after readFrom, so they travel inside the group's own form.
        final int count = groups.size();
        dout.writeInt(count);
        for (int i=0; i<count; i++) {
            final IssueGroup g = groups.get(i);
            g.writeTo(dout);
        }
    }

    // Indexes the document and keeps the list of the most recent release date as latestDocs.
    public final void addDocument(final Issue d) {

        // A repeated id replaces the earlier entry in documentsById but is appended to allDocs
        // again.
        documentsById.put(d.getId(), d);
        allDocs.add(d);

        // Documents are grouped by their full release-date string. latestDocs is reconsidered only
        // when a new date key appears: it switches to the new list if it was empty or if the new
        // date is strictly later than that of its first entry. For example, adding A (date 1),
        // then B (later date 2), then C (date 2) leaves latestDocs as the date-2 list [B, C].
        List<Issue> l = documentsByDate.get(d.getReleaseDateFull());
        if (l == null) {
            l = new ArrayList<Issue>();
            documentsByDate.put(d.getReleaseDateFull(), l);

            if (latestDocs == null || latestDocs.isEmpty()) {
                latestDocs = l;
            } else if (d.getReleaseDate().after(latestDocs.get(0).getReleaseDate())) {
                latestDocs = l;
            }
        }

        l.add(d);
    }

    public final void indexGroupName(final IssueGroup g, final String name) {

        // Keys are lower-cased with the default locale; indexing the same group under the same
        // name twice adds it twice.
        List<IssueGroup> list = groupsByName.get(name.toLowerCase());
        if (list == null) {
            list = new ArrayList<IssueGroup>();
            groupsByName.put(name.toLowerCase(), list);
        }
        list.add(g);
    }

    public Product findPurchaseItem(final String id) {
        // Searches top-level groups in load order through each group's findProduct; null when none
        // matches.
        for (IssueGroup g : groups) {
            final Product p = g.findProduct(id);
            if (p != null)
                return p;
        }
        return null;
    }

    public Issue getDocument(final int id) {
        return documentsById.get(id);
    }

    public IssueGroup getGroup(final int id) {
        return groupsById.get(id);
    }

    public IssueGroup findGroup(final String groupName) {
        // Exact, case-sensitive match on group names, checking each top-level group before its
        // children. getGroupsByName, by contrast, matches product ids regardless of case.
        for (int i=0; i<groups.size(); i++) {
            final IssueGroup g = groups.get(i);
            if (g.getName() != null && g.getName().equals(groupName)) {
                return g;
            }

            final List<IssueGroup> children = g.getChildren();
            for (int j=0; children != null && j<children.size(); j++){
                final IssueGroup child = children.get(j);
                if (child.getName() != null && child.getName().equals(groupName)) {
                    return child;
                }
            }
        }

        return null;
    }

    public List<IssueGroup> getGroupsByName(final String name) {
        // null, not an empty list, for an unknown name.
        return groupsByName.get(name.toLowerCase());
    }

    public List<Issue> getAllDocuments() {
        return allDocs;
    }

    /**
     * The documents of the most recent release date.
     */
    public List<Issue> getLatestDocuments() {
        return latestDocs;
    }

    public List<IssueGroup> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "PdfPlaces{" +
                "mGroups=" + groups.size() +
                ", mNonEmptyGroups=" + (nonEmptyGroups == null ? "null" : nonEmptyGroups.size()) +
                ", mGroupsById=" + groupsById.size() +
                ", mMainGroupsById=" + mainGroupsById.size() +
                ", mDocumentsById=" + documentsById.size() +
                ", mDocumentsByDate=" + documentsByDate.size() +
                ", mLatestDocs=" + latestDocs.size() +
                ", mAllDocs=" + allDocs.size() +
                ", mEolGroupsById=" + eolGroupsById.size() +
                '}';
    }
}
