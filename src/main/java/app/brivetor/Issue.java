/*
 * Models one published issue and moves its metadata between three forms: a streaming JSON reader
 * (parseJson), org.json objects (fromJsonObject and toJson), and a versioned binary cache
 * (writeFields and readFields). Update and release dates are kept as raw strings and turned into
 * Date objects lazily, with the epoch used when parsing fails. findProduct picks the product that
 * sells this issue and caches the choice in singleProduct. The path helpers build download
 * addresses for per-page zip archives from the storage policy's file name. writeFields and
 * readFields must keep the same field order, and readFields expects a fresh instance because it
 * appends to the existing lists.
 */
package app.brivetor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.CacheItem;
import com.obnomex.util.DateUtil;
import com.obnomex.util.GmtDateFormat;
import com.obnomex.util.StringUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Issue {

    public static final SimpleDateFormat fileDateFormat = new GmtDateFormat("yyyy_MM_dd");
    /**
     * "." and "*" are not pattern letters, so formatting keeps them: a release date becomes ".*" +
     * its yyyy_MM_dd digits + ".*", a regex that findProduct matches against product ids.
     */
    public static final SimpleDateFormat fileDatePattern = new GmtDateFormat(".*yyyy_MM_dd.*");
    /**
     * Each y, M and d becomes "[0-9]", giving ".*[0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].*".
     * This matches any string that contains a digit group in the yyyy_MM_dd shape. The inserted
     * text holds no y, M or d, so the order of the replacements does not matter.
     */
    public static final String fileDateRegex = ".*yyyy_MM_dd.*".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    protected static SimpleDateFormat shortDateFormat = new GmtDateFormat("dd/MM/yy");
    /**
     * Shared by every instance. The update-date getters lock on it because SimpleDateFormat keeps
     * mutable state while parsing.
     */
    private static SimpleDateFormat dateTimeFormat = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        DateUtil.init();
    }

    /**
     * -1 means unset. For parentId, -1 means the issue has no parent, so getRootId returns id
     * itself.
     */
    protected int id = -1;
    protected int groupId = -1;
    protected int parentId = -1;
    /**
     * -1 means the size is unknown. toJson omits the phone and tablet zip sizes while they are
     * negative.
     */
    protected long pdfSize = -1;
    protected long issueZipTabletSize = -1;
    protected long issueZipPhoneSize = -1;
    protected long mediaSize;
    protected String fileType;
    protected List<Product> products = new ArrayList<Product>(1);
    /**
     * mainProduct is chosen while the issue is loaded. singleProduct caches the answer of
     * findProduct, so later calls skip the search.
     */
    protected Product mainProduct = null;
    protected Product singleProduct = null;
    protected HashMap<String, String> properties = new HashMap<String, String>(1);
    /**
     * Raw "yyyy-MM-dd HH:mm:ss" strings. The matching Date fields are parsed from them on first
     * access unless a loader has already set those dates from timestamps.
     */
    protected String pdfUpdate, mediaJsonUpdate, mediaUpdate;
    protected String releaseDateFull;
    protected Date pdfUpdateDate, mediaJsonUpdateDate, mediaUpdateDate;
    protected String compression, issueZip, name;
    protected Date releaseDate, endDate;
    protected int year, month;
    /**
     * Integer flags where 1 means true, as read by isPageByPage and isAkamai. Any other value
     * counts as false.
     */
    protected int pages = 0, pageByPage = 0, akamai = 0, hidden = 0;
    protected boolean hasMedia;

    /**
     * issueZips holds JSON text that parseJson builds from a nested object, not a single file
     * name.
     */
    protected String issueZipTablet, issueZipPhone, issueZips;
    protected String cover = "";
    protected String tags = "";
    protected String issueText;

    /**
     * Set to true only by fromJsonObject. getNewerIssue uses it to tell the user's saved copy
     * apart from the session copy.
     */
    protected boolean local = false;

    protected IssueGroup pdfGroup;

    public String getProperty(String str) {
        return properties.get(str);
    }

    public Product getDefaultProduct() {
        return findProduct(true);
    }

    /**
     * Tries four sources in order: the cached singleProduct, then mainProduct, then a
     * single-purchase product of the group whose id carries this issue's release date, then the
     * group's fallback. Whatever is found is cached, so a later call returns it even if it passes
     * a different validate flag. With validate false, products that are not available still
     * qualify.
     */
    public Product findProduct(boolean validate) {
        Product tempProduct;
        if (singleProduct != null) {
            return singleProduct;
        }
        tempProduct = mainProduct;
        if (tempProduct != null) {
            singleProduct = tempProduct;
            return tempProduct;
        }

        // pdfGroup is used directly rather than through getGroup, so the group must already be set
        // when neither cached product exists.
        List<Product> list = pdfGroup.getProducts();

        // Both strings come from the same release date. productName is its plain yyyy_MM_dd
        // digits, and pattern wraps those digits in ".*" so that matches() accepts them anywhere
        // in the id.
        String pattern = fileDatePattern.format(getReleaseDate());
        String productName = fileDateFormat.format(getReleaseDate());
        // Scans from the end of the list, so when several products match, the last one in the
        // group's list wins.
        for (int i = list.size() - 1; i >= 0; --i) {
            tempProduct = list.get(i);
            if ((!validate || tempProduct.isAvailable()) && tempProduct.getType() == Product.ProductType.SINGLE_PURCHASE &&
                    tempProduct.getProductId().contains(productName) && tempProduct.getProductId().matches(pattern)) {
                singleProduct = tempProduct;
                return tempProduct;
            }
        }
        // May store null if the group has no fallback. In that case the next call repeats the
        // whole search.
        singleProduct = pdfGroup.getFallbackProduct();
        return singleProduct;
    }

    public List<Product> getProducts(boolean includeNotAvailable) {
        return getGroup().getProducts(includeNotAvailable);
    }

    public CacheItem getStorage() {
        return App.getInstance().getFileStoragePolicy().createItem(this);
    }

    public boolean isAkamai() {
        return akamai == 1;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Builds a page-archive address template on the CDN path: the storage file name loses its last
     * four characters (such as ".pdf"), and ".%s.zip" is appended. "issue.pdf" thus becomes
     * ".../files/<id>/issue.%s.zip", and getPageUrl fills in the page number. Returns null unless
     * the akamai flag is 1 and a base URL is configured. The file name must have at least four
     * characters.
     */
    public String getSourcePath() {
        AppConfig config = App.getInstance().getInitState().getDataStore();
        String path = config.getAkamaiUrl();
        if (isAkamai() && path != null) {
            String file = getFileName();
            file = file.substring(0, file.length() - 4) + ".%s.zip";
            return path + String.format("published/company/%d/pdfplace/%d/files/%d/%s", config.getCompanyId(), groupId, id, file);
        }
        return null;
    }

    /**
     * True only for the archive of page 1, with or without a query string, such as "x.1.zip" or
     * "x.1.zip?t=5". It is false for "x.11.zip".
     */
    public static boolean isZip1Url(String url) {
        return url != null && (url.endsWith(".1.zip") || url.contains(".1.zip?"));
    }

    /**
     * False for the archive of a single page ("name.3.zip", with or without a query string), true
     * for the archive of a whole issue.
     */
    public static boolean isCompleteDownloadUrl(String url) {
        return url != null && !url.matches("(?s).*\\.[0-9]+\\.zip(\\?.*)?");
    }

    /**
     * Same address as getSourcePath, but for the whole file under its full storage name rather
     * than a per-page template.
     */
    public String getUrl() {
        AppConfig config = App.getInstance().getInitState().getDataStore();
        String path = config.getAkamaiUrl();
        if (isAkamai() && path != null) {
            return path + String.format("published/company/%d/pdfplace/%d/files/%d/%s", config.getCompanyId(), groupId, id, getFileName());
        }
        return null;
    }

    /**
     * The configured pdf URL is a format string that takes the group id, the issue id and a file
     * name. The file name here is the ".%s.zip" page template described for getSourcePath, so the
     * result still holds one %s.
     */
    public String getZipFolderPath() {
        String file = getFileName();
        file = file.substring(0, file.length() - 4) + ".%s.zip";
        return String.format(App.getInstance().getInitState().getDataStore().getPdfUrl(), groupId, id, file);
    }

    public String getFolderPath() {
        return (String.format(App.getInstance().getInitState().getDataStore().getPdfUrl(), groupId, id, getFileName()));
    }

    /**
     * Fills the %s left by getZipFolderPath with the page number, giving for example
     * "...issue.3.zip" for page 3.
     */
    public String getPagePath(int page) {
        return (String.format(getZipFolderPath(), Integer.toString(page)));
    }

    /**
     * Returns null when getSourcePath does, which happens for issues not served from the CDN path.
     */
    public String getPageUrl(int page) {
        String source = getSourcePath();
        if (source == null) {
            return null;
        }
        return (String.format(source, Integer.toString(page)));
    }

    public boolean isHtml() {
        // fileType must be non-null. fromJsonObject defaults it to "pdf", but parseJson leaves it
        // null when the key is absent.
        return fileType.equals("html");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The key changes whenever any of the three update times changes. The parts are summed in
     * milliseconds, so times of 1000, 2000 and 0 give "3000". Unparseable dates count as 0.
     */
    public String getCacheKey() {
        return Long.toString(getPdfUpdateDate().getTime() + (getMediaJsonUpdateDate().getTime() + getMediaUpdateDate().getTime()));
    }

    public boolean isPageByPage() {
        return pageByPage == 1;
    }

    /**
     * Resolves the group from the session on first use and keeps it. It stays null while the app
     * has no init state.
     */
    public IssueGroup getGroup() {
        if (pdfGroup == null && App.getInstance().getInitState() != null) {
            pdfGroup = App.getInstance().getInitState().getSessionInfo().getGroup(groupId);
        }
        return pdfGroup;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getIdString() {
        return Integer.toString(id);
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getFileName() {
        return App.getInstance().getStoragePolicy().readName(this);
    }

    public long getStorageSize() {
        return App.getInstance().getStoragePolicy().readSize(this);
    }

    public String getIssueZip() {
        return issueZip;
    }

    /**
     * Parses the raw string once and caches the result. A null or malformed string makes parse
     * throw, and the epoch is stored instead, so the parse is not retried.
     */
    public Date getPdfUpdateDate() {
        if (pdfUpdateDate == null) {
            synchronized (dateTimeFormat) {
                try {
                    pdfUpdateDate = dateTimeFormat.parse(pdfUpdate);
                } catch (Throwable e) {
                    pdfUpdateDate = new Date(0);
                }
            }
        }
        return pdfUpdateDate;
    }

    public Date getMediaJsonUpdateDate() {
        if (mediaJsonUpdateDate == null) {
            synchronized (dateTimeFormat) {
                try {
                    mediaJsonUpdateDate = dateTimeFormat.parse(mediaJsonUpdate);
                } catch (Throwable e) {
                    mediaJsonUpdateDate = new Date(0);
                }
            }
        }
        return mediaJsonUpdateDate;
    }

    public Date getMediaUpdateDate() {
        if (mediaUpdateDate == null) {
            synchronized (dateTimeFormat) {
                try {
                    mediaUpdateDate = dateTimeFormat.parse(mediaUpdate);
                } catch (Throwable e) {
                    mediaUpdateDate = new Date(0);
                }
            }
        }
        return mediaUpdateDate;
    }

    /**
     * Falls back to the group's name when the issue has none, so pdfGroup must be set in that
     * case.
     */
    public String getName() {
        return name == null ? pdfGroup.getName() : name;
    }

    public int getPages() {
        return pages;
    }

    public int getParentId() {
        return parentId;
    }

    public int getRootId() {
        return parentId < 0 ? id : parentId;
    }

    /**
     * Parses releaseDateFull as dd/MM/yy when it is present. Otherwise, for a child issue, the
     * parent's values are borrowed. A failed parse or lookup stores the epoch and rewrites
     * releaseDateFull to match. A root issue with no release string returns null.
     */
    public Date getReleaseDate() {
        if (releaseDate == null) {
            if (releaseDateFull != null) {
                try {
                    releaseDate = shortDateFormat.parse(releaseDateFull);
                } catch (Throwable e) {
                    releaseDate = new Date(0);
                    releaseDateFull = shortDateFormat.format(releaseDate);

                }
            } else if (parentId >= 0) {
                try {
                    // The parent's getReleaseDate is called, so its own lazy parse or parent
                    // lookup runs first.
                    Issue root = pdfGroup.pdfPlaces.getDocument(parentId);
                    releaseDate = root.getReleaseDate();
                    releaseDateFull = root.getReleaseDateFull();
                } catch (Throwable e) {
                    releaseDate = new Date(0);
                    releaseDateFull = shortDateFormat.format(releaseDate);

                }
            }
        }
        return releaseDate;
    }

    /**
     * The parent is consulted only when both the date and the string are missing. The parent's raw
     * fields are copied without running its own lazy parse.
     */
    public String getReleaseDateFull() {
        if (releaseDate == null && releaseDateFull == null) {
            try {
                // With parentId -1 the lookup is attempted anyway. Any throw lands on the epoch
                // fallback.
                Issue root = pdfGroup.pdfPlaces.getDocument(parentId);
                releaseDate = root.releaseDate;
                releaseDateFull = root.releaseDateFull;
            } catch (Throwable e) {
                releaseDate = new Date(0);
                releaseDateFull = shortDateFormat.format(releaseDate);

            }
        }
        return releaseDateFull;
    }

    public long getPdfSize() {
        return pdfSize;
    }

    public Product getMainProduct() {
        return mainProduct;
    }

    /**
     * Compares the user's saved copy (pdf) with the session copy (pdf1) of the same id. The pdf
     * time decides first, then the media JSON time, then the media time. It returns whichever copy
     * is later at the first difference. It returns null when all three are equal, when either copy
     * is missing, or when anything throws.
     */
    public Issue getNewerIssue() {
        try {
            Issue pdf = isLocal() ? this : App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(getId());
            Issue pdf1 = isLocal() ? App.getInstance().getInitState().getSessionInfo().getDocument(getId()) : this;
            if (pdf1 == null || pdf == null) {
                return null;
            }
            long result;
            // Worked case: saved pdf time 5000 ms and session time 3000 ms give result 2000, so
            // the saved copy is returned without looking at the media times.
            result = pdf.getPdfUpdateDate().getTime() - pdf1.getPdfUpdateDate().getTime();
            if (result > 0) {
                return pdf;
            } else if (result < 0) {
                return pdf1;
            }
            result = pdf.getMediaJsonUpdateDate().getTime() - pdf1.getMediaJsonUpdateDate().getTime();
            if (result > 0) {
                return pdf;
            } else if (result < 0) {
                return pdf1;
            }
            result = pdf.getMediaUpdateDate().getTime() - pdf1.getMediaUpdateDate().getTime();
            if (result > 0) {
                return pdf;
            } else if (result < 0) {
                return pdf1;
            }
            return null;
        } catch (Throwable ex) {
            return null;
        }
    }


    /**
     * Binary layout version 4. Every write here must be matched by the same read in the same order
     * in readFields, and changing the layout needs a new version number so that old caches are
     * rejected. fileType, compression, issueZip and cover must be non-null because writeUTF cannot
     * write null.
     */
    public void writeFields(DataOutput output) throws Exception {
        int version = 4;
        output.writeInt(version);
        output.writeInt(id);
        output.writeInt(groupId);
        output.writeLong(pdfSize);
        output.writeInt(parentId);
        output.writeLong(mediaSize);
        int size = products.size();
        output.writeInt(size);
        for (int i = 0; i < size; i++) {
            products.get(i).writeTo(output);
        }
        output.writeUTF(fileType);
        // "nUlL" marks a null string in the serialized form
        output.writeUTF(releaseDateFull == null ? "nUlL" : releaseDateFull);
        output.writeUTF(compression);
        output.writeUTF(issueZip);
        output.writeUTF(name != null ? name : "nUlL");
        // The getters are used here so that dates which are still unparsed are resolved, and
        // failed parses are written as 0.
        output.writeLong(getPdfUpdateDate().getTime());
        output.writeLong(getMediaJsonUpdateDate().getTime());
        output.writeLong(getMediaUpdateDate().getTime());
        output.writeLong(getReleaseDate().getTime());
        output.writeInt(year);
        output.writeInt(month);
        output.writeInt(pages);
        output.writeInt(pageByPage);
        output.writeBoolean(hasMedia);
        output.writeInt(akamai);
        output.writeInt(hidden);
        output.writeInt(properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            output.writeUTF(entry.getKey());
            output.writeUTF(entry.getValue());
        }
        output.writeUTF(cover);
        // -1 stands for "no end date", and readFields turns any negative value back into null.
        output.writeLong(getEndDate() == null ? -1 : getEndDate().getTime());
        // Null optional strings are written as "". readFields turns "" back into null for the
        // three zip fields, so an empty value and a missing value become the same after a round
        // trip.
        if (issueZipPhone == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(issueZipPhone);
        }
        output.writeLong(issueZipPhoneSize);
        if (issueZipTablet == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(issueZipTablet);
        }
        output.writeLong(issueZipTabletSize);
        if (issueZips == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(issueZips);
        }
        if (tags == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(tags);
        }
        if (issueText == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(issueText);
        }
    }

    /**
     * Expects a new instance. The product list and properties map are appended to, not cleared,
     * and products are bound to the pdfGroup already set.
     */
    public void readFields(DataInput input) throws Exception {
        int version = 0;
        version = input.readInt();
        // Any other version, older or newer, is rejected with one shared exception instance, and
        // the caller treats the cache as stale.
        if (version != 4) {
            throw OldCacheException.oldCacheException;
        }
        id = input.readInt();
        groupId = input.readInt();
        pdfSize = input.readLong();
        parentId = input.readInt();
        mediaSize = input.readLong();
        int size = input.readInt();
        Product tempProduct;
        for (int i = 0; i < size; i++) {
            tempProduct = new Product(pdfGroup, this);
            tempProduct.readFrom(input);
            products.add(tempProduct);
            // The first available product becomes mainProduct, which findProduct then prefers over
            // searching the group.
            if (mainProduct == null && tempProduct.isAvailable()) {
                mainProduct = tempProduct;
            }
        }
        fileType = input.readUTF();
        releaseDateFull = input.readUTF();
        // Undoes the "nUlL" marker that writeFields uses for null, so both name and
        // releaseDateFull can be null again.
        if (releaseDateFull.equals("nUlL")) {
            releaseDateFull = null;
        }
        compression = input.readUTF();
        issueZip = input.readUTF();
        name = input.readUTF();
        if (name.equals("nUlL")) {
            name = null;
        }
        // All four dates come back as Date objects, and an epoch value stands for an earlier parse
        // failure. The raw update strings are not stored, so the lazy getters will not parse
        // again.
        pdfUpdateDate = new Date(input.readLong());
        mediaJsonUpdateDate = new Date(input.readLong());
        mediaUpdateDate = new Date(input.readLong());
        releaseDate = new Date(input.readLong());
        year = input.readInt();
        month = input.readInt();
        pages = input.readInt();
        pageByPage = input.readInt();
        hasMedia = input.readBoolean();
        akamai = input.readInt();
        hidden = input.readInt();
        size = input.readInt();
        String tempKey, tempValue;
        for (int i = 0; i < size; i++) {
            tempKey = input.readUTF();
            tempValue = input.readUTF();
            properties.put(tempKey, tempValue);
        }
        cover = input.readUTF();
        long time = input.readLong();
        endDate = time < 0 ? null : new Date(time);
        issueZipPhone = input.readUTF();
        if (issueZipPhone.equals("")) {
            issueZipPhone = null;
        }
        issueZipPhoneSize = input.readLong();
        issueZipTablet = input.readUTF();
        if (issueZipTablet.equals("")) {
            issueZipTablet = null;
        }
        issueZipTabletSize = input.readLong();
        issueZips = input.readUTF();
        if (issueZips.equals("")) {
            issueZips = null;
        }
        // Unlike the zip fields, tags and issueText keep "" rather than returning to null.
        tags = input.readUTF();
        issueText = input.readUTF();
    }

    Issue(IssueGroup pdfGroup) {
        this.pdfGroup = pdfGroup;
    }

    Issue() {

    }

    /**
     * Builds a local issue from a JSON object shaped like the output of toJson. Missing id,
     * groupId, release_date_full_ts, pdf_update_ts, pages, akamai or properties makes a lookup
     * throw, and the method then returns null instead of a partial issue. The *_ts values are in
     * seconds and are multiplied by 1000.
     */
    public static Issue fromJsonObject(JSONObject obj) {
        Issue issue = new Issue();
        issue.local = true;
        try {
            issue.id = obj.getInt("id");
            issue.groupId = obj.getInt("groupId");
            issue.pdfSize = obj.optLong("pdf_size", -1);
            issue.parentId = obj.optInt("parentId", -1);
            issue.mediaSize = obj.optLong("media_size", 0);
            JSONArray prodArray = obj.optJSONArray("products");
            if (prodArray != null && prodArray.length() > 0) {
                for (int i = 0; i < prodArray.length(); i++) {
                    Product sp = Product.fromJson(prodArray.getJSONObject(i), issue);
                    if (sp != null) {
                        issue.products.add(sp);
                    }
                }
            }
            issue.fileType = obj.optString("filetype", "pdf");
            issue.releaseDateFull = obj.optString("release_date_full");
            issue.releaseDate = new Date(obj.getLong("release_date_full_ts") * 1000);
            issue.compression = obj.optString("compression", "zip");
            issue.issueZip = obj.optString("issue_zip");
            issue.name = obj.optString("name", null);
            issue.pdfUpdate = obj.optString("pdf_update", null);
            issue.pdfUpdateDate = new Date(obj.getLong("pdf_update_ts") * 1000);
            // Reads the media JSON time in three steps. A "_gmt" seconds value wins. Otherwise the
            // older key is tried as a number of seconds, formatted to text and parsed back into
            // the date. If the result is still missing or 0, the older key is kept as a raw string
            // and the date is cleared, so that getMediaJsonUpdateDate parses it later.
            if (obj.has("media_json_update_gmt")) {
                issue.mediaJsonUpdateDate = new Date(obj.optLong("media_json_update_gmt", 0) * 1000);
            } else {
                // optLong returns 0 when the older value is a date-time string rather than a
                // number, so that case reaches the raw-string branch below.
                Date legacyDate = new Date(obj.optLong("media_json_update", 0) * 1000);
                if (legacyDate.getTime() != 0) {
                    issue.mediaJsonUpdate = new GmtDateFormat("yyyy-MM-dd HH:mm:ss").format(legacyDate);
                    issue.getMediaJsonUpdateDate();
                }
            }
            // A stored 0 also counts as missing here, so an epoch "_gmt" value is replaced by the
            // older string when one exists.
            if (issue.mediaJsonUpdateDate == null || issue.mediaJsonUpdateDate.getTime() == 0) {
                issue.mediaJsonUpdate = obj.optString("media_json_update", null);
                issue.mediaJsonUpdateDate = null;
            }
            if (obj.has("media_update_gmt")) {
                issue.mediaUpdateDate = new Date(obj.optLong("media_update_gmt", 0) * 1000);
            } else {
                Date legacyDate = new Date(obj.optLong("media_update", 0) * 1000);
                if (legacyDate.getTime() != 0) {
                    issue.mediaUpdate = new GmtDateFormat("yyyy-MM-dd HH:mm:ss").format(legacyDate);
                    issue.getMediaUpdateDate();
                }
            }
            if (issue.mediaUpdateDate == null || issue.mediaUpdateDate.getTime() == 0) {
                issue.mediaUpdate = obj.optString("media_update", null);
                issue.mediaUpdateDate = null;
            }
            issue.year = obj.optInt("year");
            issue.month = obj.optInt("month");
            issue.pages = obj.getInt("pages");
            issue.pageByPage = obj.optInt("pageByPage", 0);
            issue.hasMedia = obj.optBoolean("hasMedia", true);
            issue.akamai = obj.getInt("akamai");
            issue.hidden = obj.optInt("hidden", 0);
            JSONObject props = obj.optJSONObject("properties");
            // optJSONObject returns null when "properties" is absent. keys() then throws, and the
            // whole object is rejected.
            Iterator<String> keyIter = props.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String prop = props.getString(key);
                issue.properties.put(key, prop);
            }
            // The current field values act as defaults, so absent keys keep "" for cover and null
            // or -1 for the zip fields.
            issue.cover = obj.optString("cover", issue.cover);
            issue.issueZipPhone = obj.optString("issue_zip_phone", issue.issueZipPhone);
            issue.issueZipPhoneSize = obj.optLong("issue_zip_phone_size", issue.issueZipPhoneSize);
            issue.issueZipTablet = obj.optString("issue_zip_tablet", issue.issueZipTablet);
            issue.issueZipTabletSize = obj.optLong("issue_zip_tablet_size", issue.issueZipTabletSize);
            issue.issueZips = obj.optString("issue_zips", issue.issueZips);
            issue.tags = obj.optString("tags", "");
            issue.issueText = obj.optString("issue", "");
            return issue;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Writes the shape that fromJsonObject reads. Values equal to its defaults (filetype "pdf",
     * compression "zip", pageByPage 0, hasMedia true, hidden 0) are left out. Any failure returns
     * null instead of a partial object.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("groupId", groupId);
            object.put("pdf_size", pdfSize);
            // A root issue has no "parentId" key, which fromJsonObject reads back as -1.
            if (parentId >= 0) {
                object.put("parentId", parentId);
            }
            object.put("media_size", mediaSize);
            int size = products.size();
            if (size > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < size; i++) {
                    array.put(products.get(i).toJson());
                }
                object.put("products", array);
            }
            if (!fileType.equals("pdf")) {
                object.put("filetype", fileType);
            }
            object.put("release_date_full", releaseDateFull);
            object.put("release_date_full_ts", getReleaseDate().getTime() / 1000);
            if (!compression.equals("zip")) {
                object.put("compression", compression);
            }
            object.put("issue_zip", issueZip);
            if (name != null) {
                object.put("name", name);
            }
            object.put("pdf_update", pdfUpdate);
            object.put("pdf_update_ts", getPdfUpdateDate().getTime() / 1000);
            // The media times are always written under the "_gmt" keys as seconds, so a round trip
            // takes the first branch in fromJsonObject. Unparseable times are written as 0.
            object.put("media_json_update_gmt", getMediaJsonUpdateDate().getTime() / 1000);
            object.put("media_update_gmt", getMediaUpdateDate().getTime() / 1000);
            object.put("year", year);
            object.put("month", month);
            object.put("pages", pages);
            if (pageByPage != 0) {
                object.put("pageByPage", pageByPage);
            }
            if (!hasMedia) {
                object.put("hasMedia", hasMedia);
            }
            object.put("akamai", akamai);
            if (hidden != 0) {
                object.put("hidden", hidden);
            }
            // Built from the properties map, so categories stored by parseJson under their special
            // key are written as an ordinary string property.
            object.put("properties", new JSONObject(properties));
            if (cover != null && cover.length() > 0) {
                object.put("cover", cover);
            }
            if (issueZipPhone != null) {
                object.put("issue_zip_phone", issueZipPhone);
            }
            if (issueZipPhoneSize >= 0) {
                object.put("issue_zip_phone_size", issueZipPhoneSize);
            }
            if (issueZipTablet != null) {
                object.put("issue_zip_tablet", issueZipTablet);
            }
            if (issueZipTabletSize >= 0) {
                object.put("issue_zip_tablet_size", issueZipTabletSize);
            }
            if (issueZips != null) {
                object.put("issue_zips", issueZips);
            }
            if (tags != null) {
                object.put("tags", tags);
            }
            if (issueText != null) {
                object.put("issue", issueText);
            }
        } catch (Throwable e) {
            return null;
        }
        return object;
    }

    /**
     * Streams one issue object, matching key names without regard to case. Keys it does not handle
     * are skipped. The issue is then registered with pdfPlaces before it is returned. Media update
     * times stay as raw strings for the lazy getters, while the pdf and release dates are set from
     * *_ts seconds when present. local stays false.
     */
    public static Issue parseJson(JsonReader r, IssueGroup group, PdfPlaces pdfPlaces) throws Exception {
        Issue obj = new Issue();
        obj.pdfGroup = group;
        JsonToken t;
        String name;
        r.beginObject();
        while (r.hasNext()) {
            name = r.nextName();
            if (name.equalsIgnoreCase("id")) {
                obj.id = r.nextInt();

            } else if (name.equalsIgnoreCase("groupId")) {
                obj.groupId = r.nextInt();

            } else if (name.equalsIgnoreCase("media_size")) {
                obj.mediaSize = r.nextLong();

            } else if (name.equalsIgnoreCase("pdf_update_ts")) {
                obj.pdfUpdateDate = new Date(r.nextLong() * 1000);

            } else if (name.equalsIgnoreCase("pdf_update")) {
                obj.pdfUpdate = r.nextString();

            } else if (name.equalsIgnoreCase("media_json_update")) {
                obj.mediaJsonUpdate = r.nextString();

            } else if (name.equalsIgnoreCase("parentId")) {
                obj.parentId = r.nextInt();

            } else if (name.equalsIgnoreCase("release_date_full_ts")) {
                obj.releaseDate = new Date(r.nextLong() * 1000);

            } else if (name.equalsIgnoreCase("release_date_full")) {
                obj.releaseDateFull = r.nextString();

            } else if (name.equalsIgnoreCase("compression")) {
                obj.compression = r.nextString();

            } else if (name.equalsIgnoreCase("issue_zip")) {
                obj.issueZip = r.nextString();

            } else if (name.equalsIgnoreCase("pdf_size")) {
                obj.pdfSize = r.nextLong();

            } else if (name.equalsIgnoreCase("filetype")) {
                obj.fileType = r.nextString();

            } else if (name.equalsIgnoreCase("media_update")) {
                obj.mediaUpdate = r.nextString();

            } else if (name.equalsIgnoreCase("hasMedia")) {
                obj.hasMedia = r.nextBoolean();

            } else if (name.equalsIgnoreCase("name")) {
                obj.name = StringUtil.normalizeName(r.nextString());

            } else if (name.equalsIgnoreCase("tags")) {
                obj.tags = r.nextString();

            } else if (name.equalsIgnoreCase("issue")) {
                obj.issueText = r.nextString();

            } else if (name.equalsIgnoreCase("pages")) {
                obj.pages = r.nextInt();

            } else if (name.equalsIgnoreCase("pageByPage")) {
                obj.pageByPage = r.nextInt();

            } else if (name.equalsIgnoreCase("akamai")) {
                obj.akamai = r.nextInt();

            } else if (name.equalsIgnoreCase("hidden")) {
                obj.hidden = r.nextInt();

            } else if (name.equalsIgnoreCase("cover")) {
                obj.cover = r.nextString();

            } else if (name.equalsIgnoreCase("coverSize")) {
                // Size values are read as strings and then discarded. Only the cover name itself
                // is kept.
                r.nextString();

            } else if (name.equalsIgnoreCase("coverBigSize")) {
                r.nextString();

            } else if (name.equalsIgnoreCase("products")) {
                r.beginArray();
                Product sp;
                while (r.hasNext()) {
                    // The first available product becomes mainProduct, but any later product that
                    // is both available and store-prefixed replaces it. The last such product
                    // therefore wins. For example, in the order available plain, then available
                    // prefixed, the prefixed one is kept.
                    sp = Product.fromJsonReaderWithItem(r, obj);
                    obj.products.add(sp);
                    if (obj.mainProduct == null && sp.isAvailable()) {
                        obj.mainProduct = sp;
                    } else if (sp.isStorePrefixed() && sp.isAvailable()) {
                        obj.mainProduct = sp;
                    }
                }
                r.endArray();
            } else if (name.equalsIgnoreCase("properties")) {
                r.beginObject();
                while (r.hasNext()) {
                    name = r.nextName();
                    // Only string values are kept. Numbers, booleans, nulls and nested values are
                    // skipped so the map holds strings only.
                    t = r.peek();
                    if (t == JsonToken.STRING) {
                        String props = r.nextString();
                        obj.properties.put(name, props);
                    } else {
                        r.skipValue();
                    }
                }
                r.endObject();
            } else if (name.equalsIgnoreCase("categories")) {
                // The category strings are re-encoded as JSON array text and stored as one
                // property under the special key, because the properties map holds only strings.
                JSONArray arr = new JSONArray();
                r.beginArray();
                while (r.hasNext()) {
                    arr.put(r.nextString());
                }
                r.endArray();
                obj.properties.put("specProp_categories_jsonArray", arr.toString());
            } else if (name.equalsIgnoreCase("end_date_full_ts")) {
                obj.endDate = new Date(r.nextLong() * 1000);
            } else if (name.equalsIgnoreCase("issue_zip_phone_size")) {
                obj.issueZipPhoneSize = r.nextLong();
            } else if (name.equalsIgnoreCase("issue_zip_tablet_size")) {
                obj.issueZipTabletSize = r.nextLong();
            } else if (name.equalsIgnoreCase("issue_zip_phone")) {
                obj.issueZipPhone = r.nextString();
            } else if (name.equalsIgnoreCase("issue_zip_tablet")) {
                obj.issueZipTablet = r.nextString();
            } else if (name.equalsIgnoreCase("is_local_issue")) {
                r.nextInt();
            } else if (name.equalsIgnoreCase("issue_zips")) {
                // Converts the nested zip description into JSON text, from zip name to an object
                // of entries. Each entry that is an object is read by position: its first field as
                // a string and its second as a long, keeping their names. Nothing checks the field
                // names or their count.
                r.beginObject();
                JSONObject arr = new JSONObject();
                JSONObject el;
                JSONObject obj2;
                String zipName;
                while (r.hasNext()) {
                    obj2 = new JSONObject();
                    zipName = r.nextName();
                    r.beginObject();
                    while (r.hasNext()) {
                        name = r.nextName();
                        el = new JSONObject();
                        if (r.peek() == JsonToken.BEGIN_OBJECT) {
                            r.beginObject();
                            el.put(r.nextName(), r.nextString());
                            el.put(r.nextName(), r.nextLong());
                            r.endObject();
                        }
                        obj2.put(name, el);
                    }
                    arr.put(zipName, obj2);
                    r.endObject();
                }
                r.endObject();
                obj.issueZips = arr.toString();
            } else {
                r.skipValue();
            }
        }
        r.endObject();

        // Registration happens after the whole object is consumed. A parse error throws before
        // this call, so a partly read issue is never added.
        pdfPlaces.addDocument(obj);

        return obj;
    }
}
