/*
 * Keeps a list of documents together with a current document, plus a lastModified value taken from
 * the current document's group id. The two-argument constructor uses the caller's list as given,
 * while the single-document constructor starts a new list that holds only that document.
 * setCurrent keeps lastModified in step with current.
 */
package app.brivetor;

import com.obnomex.util.AssertUtil;

import java.util.ArrayList;
import java.util.List;

public class DocumentHistory {

    protected List<Issue> documents;

    protected Issue current;
    protected long lastModified = 0;

    public DocumentHistory(List<Issue> documents, Issue current) {
        this.documents = documents;
        this.current = current;

        AssertUtil.assertNotNull(current);

        lastModified = this.current != null ? this.current.getGroupId() : 0;
    }

    public DocumentHistory(Issue singleDocument) {
        this(new ArrayList<Issue>(), singleDocument);
        this.documents.add(singleDocument);
    }

    /**
     * Matches by getId, so ids never appear twice. An existing entry is replaced in place only
     * when toFront is true and is otherwise left unchanged, and an unknown id is appended at the
     * end.
     */
    public void putDocument(Issue doc, boolean toFront) {
        for(int i = 0; i < documents.size(); i++) {
            if (this.documents.get(i).getId() == doc.getId()) {
                if (toFront) {
                    this.documents.set(i, doc);
                }
                return;
            }
        }

        this.documents.add(doc);
    }

    public Issue getCurrent() {
        return current;
    }

    public List<Issue> getDocuments() {
        return documents;
    }

    public void setCurrent(Issue current) {
        this.current = current;
        this.lastModified = (this.current == null) ? 0 : this.current.getGroupId();
    }
}
