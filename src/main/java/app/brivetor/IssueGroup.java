package app.brivetor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A pdf place (publication) of the catalog: its products, its documents (issues) and its child
 * groups (regional editions). PdfPlaces reads a JSON array of these objects:
 *
 * <pre>
 * { "id": 12,                          int, required
 *   "name": "MAIN",                    group name; PdfPlaces.findGroup matches it exactly
 *   "displayName": "Daily edition",    optional, defaults to name
 *   "eol": false,                      end of life (boolean or 0/1), default false
 *   "categoryId": 3,                   issues of one category form one stack, default: id
 *   "parentId": -1,                    only read for top-level groups; children get their parent
 *   "priority": -1,                    optional sort hint, default -1
 *   "sortOrder": 0,                    optional custom order, default 0
 *   "attributeCategories": ["sport"],  optional
 *   "probeAbo": {"issueCount": 1, "days": 14},   trial abo, must come before "products"
 *   "downloadConfig": {"pdfPageByPage": true, "htmlPageByPage": false},   default false: page-by-page
 *                                      issues of this group are then downloaded whole
 *   "products": [ {"productId", "subscriptionPeriod", "available", "webprice"} ],
 *   "documents": [ { issue object, see Issue.parseJson: "id", "release_date_full" (dd/MM/yy),
 *                    "filetype", "compression", "issue_zip", "pdf_update", "pages", "akamai",
 *                    "products": [...], ... } ],
 *   "children": [ { group object, nested one level } ] }
 * </pre>
 *
 * The binary form (readFrom / writeTo) carries the same data for the optimized cache.
 */
public class IssueGroup {

    private static final int VERSION = 1;

    protected int id = -1;
    protected String name;
    protected String displayName;
    protected boolean eol;
    protected int categoryId = -1;
    protected int parentId = -1;
    protected int priority = -1;
    protected int sortOrder = 0;
    protected List<String> attributeCategories = new ArrayList<String>(0);
    protected ProbeAbo probeAbo = new ProbeAbo();
    protected DownloadConfig downloadConfig = new DownloadConfig();
    protected List<Product> products = new ArrayList<Product>(2);
    protected List<Issue> documents = new ArrayList<Issue>();
    protected List<IssueGroup> children = new ArrayList<IssueGroup>(0);
    protected IssueGroup parent;
    protected PdfPlaces pdfPlaces;

    /**
     * The trial subscription settings of a group: how many issues it grants and for how many days.
     */
    public static class ProbeAbo {
        protected int issueCount = 0;
        protected int days = 0;

        public int getIssueCount() {
            return issueCount;
        }

        public int getDays() {
            return days;
        }
    }

    /**
     * Whether the group's page-by-page issues are loaded page by page, per file type.
     */
    public static class DownloadConfig {
        protected boolean pdfPageByPage = false;
        protected boolean htmlPageByPage = false;

        public boolean isPdfPageByPage() {
            return pdfPageByPage;
        }

        public boolean isHtmlPageByPage() {
            return htmlPageByPage;
        }
    }

    public IssueGroup() {
    }

    /**
     * Reads one group object. Documents are registered with pdfPlaces by Issue.parseJson.
     */
    public static IssueGroup fromJsonReader(JsonReader r, IssueGroup parent, PdfPlaces pdfPlaces) throws Exception {
        IssueGroup g = new IssueGroup();
        g.parent = parent;
        g.pdfPlaces = pdfPlaces;
        if (parent != null) {
            g.parentId = parent.id;
        }

        r.beginObject();
        while (r.hasNext()) {
            String key = r.nextName();
            if (r.peek() == JsonToken.NULL) {
                r.skipValue();
            } else if (key.equalsIgnoreCase("id")) {
                g.id = r.nextInt();
            } else if (key.equalsIgnoreCase("name")) {
                g.name = r.nextString();
            } else if (key.equalsIgnoreCase("displayName")) {
                g.displayName = r.nextString();
            } else if (key.equalsIgnoreCase("eol")) {
                g.eol = r.peek() == JsonToken.BOOLEAN ? r.nextBoolean() : r.nextInt() != 0;
            } else if (key.equalsIgnoreCase("categoryId")) {
                g.categoryId = r.nextInt();
            } else if (key.equalsIgnoreCase("parentId")) {
                int pid = r.nextInt();
                if (parent == null) {
                    g.parentId = pid;
                }
            } else if (key.equalsIgnoreCase("priority")) {
                g.priority = r.nextInt();
            } else if (key.equalsIgnoreCase("sortOrder")) {
                g.sortOrder = r.nextInt();
            } else if (key.equalsIgnoreCase("attributeCategories")) {
                r.beginArray();
                while (r.hasNext()) {
                    g.attributeCategories.add(r.nextString());
                }
                r.endArray();
            } else if (key.equalsIgnoreCase("probeAbo")) {
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    if (k.equalsIgnoreCase("issueCount")) {
                        g.probeAbo.issueCount = r.nextInt();
                    } else if (k.equalsIgnoreCase("days")) {
                        g.probeAbo.days = r.nextInt();
                    } else {
                        r.skipValue();
                    }
                }
                r.endObject();
            } else if (key.equalsIgnoreCase("downloadConfig")) {
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    if (k.equalsIgnoreCase("pdfPageByPage")) {
                        g.downloadConfig.pdfPageByPage = r.nextBoolean();
                    } else if (k.equalsIgnoreCase("htmlPageByPage")) {
                        g.downloadConfig.htmlPageByPage = r.nextBoolean();
                    } else {
                        r.skipValue();
                    }
                }
                r.endObject();
            } else if (key.equalsIgnoreCase("products")) {
                r.beginArray();
                while (r.hasNext()) {
                    g.products.add(Product.fromJsonReader(r, g));
                }
                r.endArray();
            } else if (key.equalsIgnoreCase("documents")) {
                r.beginArray();
                while (r.hasNext()) {
                    Issue doc = Issue.parseJson(r, g, pdfPlaces);
                    g.addDocument(doc);
                }
                r.endArray();
            } else if (key.equalsIgnoreCase("children")) {
                r.beginArray();
                while (r.hasNext()) {
                    g.children.add(fromJsonReader(r, g, pdfPlaces));
                }
                r.endArray();
            } else {
                r.skipValue();
            }
        }
        r.endObject();

        if (g.categoryId < 0) {
            g.categoryId = g.id;
        }
        return g;
    }

    protected void addDocument(Issue doc) {
        if (doc.groupId < 0) {
            doc.groupId = id;
        }
        documents.add(doc);
    }

    public void writeTo(DataOutputStream out) throws Exception {
        out.writeInt(VERSION);
        out.writeInt(id);
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(displayName == null ? "" : displayName);
        out.writeBoolean(eol);
        out.writeInt(categoryId);
        out.writeInt(parentId);
        out.writeInt(priority);
        out.writeInt(sortOrder);
        out.writeInt(attributeCategories.size());
        for (String c : attributeCategories) {
            out.writeUTF(c);
        }
        out.writeInt(probeAbo.issueCount);
        out.writeInt(probeAbo.days);
        out.writeBoolean(downloadConfig.pdfPageByPage);
        out.writeBoolean(downloadConfig.htmlPageByPage);
        out.writeInt(products.size());
        for (Product p : products) {
            p.writeTo(out);
        }
        out.writeInt(documents.size());
        for (Issue doc : documents) {
            doc.writeFields(out);
        }
        out.writeInt(children.size());
        for (IssueGroup child : children) {
            child.writeTo(out);
        }
    }

    /**
     * Mirrors writeTo. The documents are not registered with pdfPlaces here; PdfPlaces.readCache
     * does that.
     */
    public void readFrom(DataInputStream in) throws Exception {
        if (in.readInt() != VERSION) {
            throw OldCacheException.oldCacheException;
        }
        id = in.readInt();
        name = in.readUTF();
        if (name.length() == 0) name = null;
        displayName = in.readUTF();
        if (displayName.length() == 0) displayName = null;
        eol = in.readBoolean();
        categoryId = in.readInt();
        parentId = in.readInt();
        priority = in.readInt();
        sortOrder = in.readInt();
        int n = in.readInt();
        attributeCategories = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) {
            attributeCategories.add(in.readUTF());
        }
        probeAbo.issueCount = in.readInt();
        probeAbo.days = in.readInt();
        downloadConfig.pdfPageByPage = in.readBoolean();
        downloadConfig.htmlPageByPage = in.readBoolean();
        n = in.readInt();
        products = new ArrayList<Product>(n);
        for (int i = 0; i < n; i++) {
            Product p = new Product(this, (Issue) null);
            p.readFrom(in);
            products.add(p);
        }
        n = in.readInt();
        documents = new ArrayList<Issue>(n);
        for (int i = 0; i < n; i++) {
            Issue doc = new Issue(this);
            doc.readFields(in);
            documents.add(doc);
        }
        n = in.readInt();
        children = new ArrayList<IssueGroup>(n);
        for (int i = 0; i < n; i++) {
            IssueGroup child = new IssueGroup();
            child.parent = this;
            child.pdfPlaces = pdfPlaces;
            child.readFrom(in);
            children.add(child);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public boolean isEol() {
        return eol;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getPriority() {
        return priority;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public List<String> getAttributeCategories() {
        return attributeCategories;
    }

    public ProbeAbo getProbeAbo() {
        return probeAbo;
    }

    public DownloadConfig getDownloadConfig() {
        return downloadConfig;
    }

    public IssueGroup getParentGroup() {
        if (parent == null && parentId >= 0 && pdfPlaces != null) {
            parent = pdfPlaces.getGroup(parentId);
        }
        return parent;
    }

    /**
     * -1 when the group has no parent.
     */
    public int getParentGroupId() {
        return parent != null ? parent.id : parentId;
    }

    /**
     * The topmost group above this one, or this group itself.
     */
    public IssueGroup getRootGroup() {
        IssueGroup g = this;
        while (g.getParentGroup() != null && g.getParentGroup() != g) {
            g = g.getParentGroup();
        }
        return g;
    }

    public List<IssueGroup> getChildren() {
        return children;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Product> getProducts(boolean includeNotAvailable) {
        if (includeNotAvailable) {
            return products;
        }
        List<Product> ret = new ArrayList<Product>(products.size());
        for (Product p : products) {
            if (p.isAvailable()) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * The group's products first, then the products of its documents. Ids match ignoring case.
     */
    public Product findProduct(String productId) {
        if (productId == null) {
            return null;
        }
        for (Product p : products) {
            if (productId.equalsIgnoreCase(p.getProductId())) {
                return p;
            }
        }
        for (Issue doc : documents) {
            for (Product p : doc.products) {
                if (productId.equalsIgnoreCase(p.getProductId())) {
                    return p;
                }
            }
        }
        return null;
    }

    public boolean hasProduct(String productId) {
        return findProduct(productId) != null;
    }

    /**
     * A generic single-issue product: one that is sold for any issue of the group (its id carries
     * no release date), used when an issue has no product of its own.
     */
    public Product getFallbackProduct() {
        for (Product p : products) {
            if (p.getType() == Product.ProductType.SINGLE_PURCHASE && p.isRenewable() && p.isAvailable()) {
                return p;
            }
        }
        return null;
    }

    /**
     * With probeAbo the group's trial product, otherwise its first subscription product. Only
     * available products count.
     */
    public Product getAboProduct(boolean probeAbo) {
        for (Product p : products) {
            if (!p.isAvailable()) {
                continue;
            }
            Product.ProductType t = p.getType();
            if (probeAbo) {
                if (t == Product.ProductType.PROBE_ABO) {
                    return p;
                }
            } else if (t != Product.ProductType.PROBE_ABO && t != Product.ProductType.SINGLE_PURCHASE
                    && t != Product.ProductType.COUPON_PURCHASE && t != Product.ProductType.INVALID) {
                return p;
            }
        }
        return null;
    }

    public List<Issue> getDocuments() {
        return documents;
    }

    public Issue getIssue(int issueId) {
        for (Issue doc : documents) {
            if (doc.getId() == issueId) {
                return doc;
            }
        }
        return null;
    }

    /**
     * The document with the latest release date; the first one listed wins a tie. Null when the
     * group has no documents.
     */
    public Issue getCurrentIssue() {
        Issue latest = null;
        for (Issue doc : documents) {
            if (latest == null || doc.getReleaseDate().after(latest.getReleaseDate())) {
                latest = doc;
            }
        }
        return latest;
    }

    /**
     * The issue released on the same (GMT) day as date, or null.
     */
    public Issue findIssue(Date date) {
        if (date == null) {
            return null;
        }
        String day;
        synchronized (Issue.fileDateFormat) {
            day = Issue.fileDateFormat.format(date);
        }
        for (Issue doc : documents) {
            String docDay;
            synchronized (Issue.fileDateFormat) {
                docDay = Issue.fileDateFormat.format(doc.getReleaseDate());
            }
            if (day.equals(docDay)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * The issue whose release date is nearest to date, or null when the group has no documents.
     */
    public Issue findClosestIssue(Date date) {
        if (date == null) {
            return null;
        }
        Issue closest = null;
        long best = Long.MAX_VALUE;
        for (Issue doc : documents) {
            long diff = Math.abs(doc.getReleaseDate().getTime() - date.getTime());
            if (diff < best) {
                best = diff;
                closest = doc;
            }
        }
        return closest;
    }

    /**
     * The issue a single-issue product is for: the product's own issue, else the document that
     * lists the product, else the document whose release date (yyyy_MM_dd) the product id
     * contains.
     */
    public Issue findIssue(Product product) {
        if (product == null) {
            return null;
        }
        if (product.item != null && documents.contains(product.item)) {
            return product.item;
        }
        String productId = product.getProductId();
        for (Issue doc : documents) {
            for (Product p : doc.products) {
                if (p.getProductId() != null && p.getProductId().equalsIgnoreCase(productId)) {
                    return doc;
                }
            }
        }
        if (productId != null) {
            for (Issue doc : documents) {
                String day;
                synchronized (Issue.fileDateFormat) {
                    day = Issue.fileDateFormat.format(doc.getReleaseDate());
                }
                if (productId.contains(day)) {
                    return doc;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "IssueGroup{id=" + id + ", name=" + name + ", documents=" + documents.size() + "}";
    }
}
