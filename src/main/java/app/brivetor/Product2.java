/*
 * Represents one catalog product parsed from a JSON object, holding its id, product id, title,
 * language code, release date and optional list of elements. findElements resolves those elements
 * against a PdfPlaces repository and keeps the first document and group it finds. getDocument and
 * getGroup run that resolution against the session's repository when nothing is cached.
 * matchPurchase links a store SKU item whose SKU equals the product id, ignoring case.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product2 {
    public static Comparator<Product2> COMPARATOR_TITLE = new Comparator<Product2>() {
        @Override
        public int compare(final Product2 left, final Product2 right) {
            // Compares titles with the collator for the default locale, so ordering follows that
            // locale's rules rather than raw character codes.
            return Collator.getInstance().compare(left.getTitle(), right.getTitle());
        }
    };
    static {
        new Comparator<Product2>() {
            @Override
            public int compare(final Product2 left, final Product2 right) {
                int c = right.getReleaseDate().compareTo(left.getReleaseDate());
                if (c != 0)
                    return c;
                else
                    return COMPARATOR_TITLE.compare(left, right);
            }
        };
    }

    /**
     * Instance fields, so each product has its own formatters. SimpleDateFormat places a two-digit
     * yy year within a window around the time the formatter was created.
     */
    protected final SimpleDateFormat iso8601DateFormat = new com.obnomex.util.GmtDateFormat("yyyy-MM-dd HH:mm:ss");
    protected final SimpleDateFormat dateFormat = new com.obnomex.util.GmtDateFormat("dd/MM/yy");

    protected int id;
    protected String productId;
    protected com.obnomex.welritec.SkuItem purchase;
        protected String title;
        protected String languageCode;
        protected Date releaseDate;
        protected String releaseDateFull;
        protected String coverModified;
        protected List<ProductElement> elements;
        protected Issue document;
        protected IssueGroup group;


    public Product2(final JSONObject j) throws JSONException {
        this.id = j.optInt("id", -1);
        this.productId = j.optString("productId");
        this.title = j.optString("title");
        this.languageCode = j.optString("languageCode");
        this.releaseDateFull = j.optString("release_date_full");
        try {
            // A missing or malformed release_date_full falls back to new Date(0), the epoch.
            this.releaseDate = this.dateFormat.parse(this.releaseDateFull);
        } catch(Throwable t) {
            this.releaseDate = new Date(0);
        }
        this.coverModified = j.optString("coverModified");

        try {
            this.iso8601DateFormat.parse(this.coverModified);
        } catch(Throwable t) {
        }
        j.optInt("available", 0);
        j.optInt("categoryId", -1);
        j.optString("category");
        j.optString("slug", "");
        j.optString("cover");
        j.optDouble("", -1);
        j.optString("description");
        j.optString("format");
        j.optString("infoText");
        j.optInt("languageId", -1);
        j.optString("language");
        j.optString("publisher");
        j.optString("redAlertText");
        j.optString("release_date");

        // elements stays null when the key is missing. A malformed element throws JSONException
        // out of the constructor, and ProductCatalog then skips the whole product.
        final JSONArray jElements = j.optJSONArray("elements");
        if(jElements != null) {
            elements = new ArrayList<ProductElement>();

            for (int i = 0; i < jElements.length(); i++) {
                final ProductElement e = new ProductElement(jElements.getJSONObject(i));
                elements.add(e);
            }
        }
    }

    public int getId() {
        return id;
    }

    // Returns the elements that resolve against the given repository and remembers the first resolved document and group.
    public List<ProductElement> findElements(final PdfPlaces repo) {
        // A null repository returns the raw elements unfiltered and leaves document and group as
        // they were.
        if (repo == null)
            return elements;

        // document is reset on every call but group is not. A pair is taken only from an element
        // that resolved both, and only while one of the two fields is still unset.
        document = null;
        List<ProductElement> l = new ArrayList<ProductElement>();
        for (int i = 0; i < elements.size(); i++) {
            final ProductElement e = elements.get(i);
            if (e.resolve(repo)) {
                if (document == null || group == null) {
                    if (e.document != null && e.group != null) {
                        document = e.document;
                        group = e.group;
                    }
                }

                l.add(e);
            }
        }

        return l;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getProductId() {
        return productId;
    }

    public Issue getDocument() {
        // Lazy: when nothing is cached, resolves against the session's PdfPlaces. Any failure is
        // swallowed and null is returned, so the lookup is repeated on the next call.
        if (document == null) {
            try {
                findElements(App.getInstance().getInitState().getSessionInfo());
            } catch (Throwable e) {}
        }

        return document;
    }

    public IssueGroup getGroup() {
        if (group == null) {
            try {
                findElements(App.getInstance().getInitState().getSessionInfo());
            } catch (Throwable e) {}
        }

        return group;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public com.obnomex.welritec.SkuItem getPurchase() {
        return purchase;
    }

    public String getTitle() {
        return title;
    }

    public boolean matchPurchase(com.obnomex.welritec.SkuItem p) {

        // On a match the SKU item is stored and replaces any earlier one.
        if (productId.equalsIgnoreCase(p.getSku())) {
            this.purchase = p;
            return true;
        }
        return false;
    }

}
