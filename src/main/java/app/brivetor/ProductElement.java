/*
 * Describes one part of a product that refers to a pdf place (a group), to a pdf document, or to
 * both by id, read from JSON with -1 for an absent id. resolve looks these ids up in a PdfPlaces
 * repository, stores the group and document it finds, and returns whether every given reference
 * was found.
 */
package app.brivetor;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductElement {

    protected int latestSingleIssue;
    protected int pdfPlaceId;
    protected int pdfDocumentId;
    protected String productId;
    protected Issue document;
    protected IssueGroup group;

    public ProductElement(final JSONObject j) throws JSONException {
        this.latestSingleIssue = j.optInt("latestSingleIssue", -1);
        this.pdfDocumentId = j.optInt("pdfDocumentId", -1);
        this.pdfPlaceId = j.optInt("pdfPlaceId", -1);

        j.optInt("subscriptionPeriod", -1);
        j.optDouble("webPrice", -1);

        this.productId = j.optString("productId", null);
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public String getProductId() {
        return productId;
    }

    public boolean resolve(final PdfPlaces repo) {
        // With a place id, the group must exist, and its current issue becomes the document; when
        // latestSingleIssue is positive, that issue must exist too. A document id then overrides
        // the document and must exist: place 5 with document 9 ends with group 5 and document 9.
        // When both ids are negative, resolve returns true and leaves the fields unchanged.
        if (pdfPlaceId >= 0) {
            group = repo.getGroup(pdfPlaceId);
            if (group == null)
                return false;
            this.document = group.getCurrentIssue();
            if (this.latestSingleIssue > 0 && this.document == null)
                return false;
        }
        if (pdfDocumentId >= 0) {
            this.document = repo.getDocument(pdfDocumentId);
            if (this.document == null)
                return false;
        }

        return true;
    }
}
