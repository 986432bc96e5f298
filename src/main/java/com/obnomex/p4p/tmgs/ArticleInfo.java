/*
 * Reads one article record from a streaming JSON reader into plain fields and hands them out
 * through getters. Known names fill the typed fields. Names the app callback marks as extras go
 * into a JSONObject, and anything else is skipped. getIssue turns the stored document id into an
 * Issue by asking the session's documents first and then the user's issue model.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.App;

import app.brivetor.Issue;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleInfo {
    protected String articleId;
    protected String releaseDateText;
    protected Date releaseDate;
    protected int documentId;
    protected String bookmarkId;
    protected String sectionId;
    protected String id;

    protected JSONObject extras     = new JSONObject();

    /**
     * Consumes exactly one JSON object, so the reader must sit at its opening brace and is left
     * just past its closing one. Every name that isn't handled is skipped so the reader stays in
     * step with the stream.
     */
    public ArticleInfo(JsonReader reader, DateFormat dateFormat) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();

            if(name.equals("id"))
                id  = reader.nextString();
            else if(name.equals("document_id"))
                documentId  = reader.nextInt();
            else if(name.equals("pdf_place_id"))
                // read but not kept
                reader.nextInt();
            else if(name.equals("release_date")) {
                releaseDateText = reader.nextString();
                // If the text doesn't parse, releaseDate stays null while releaseDateText still
                // keeps the raw value.
                try {
                    releaseDate = dateFormat.parse(releaseDateText);
                } catch (Throwable t) {}
            }
            else if(name.equals("article_id"))
                articleId   = reader.nextString();
            else if(name.equals("hermesId")) {
                // hermesId fills articleId only while it is unset, and a later article_id always
                // overwrites it. So article_id wins whichever order the two arrive in.
                if(articleId==null)
                    articleId   = reader.nextString();
                else
                    reader.skipValue();
            }
            else if(name.equals("bookmarkId"))
                bookmarkId  = reader.nextString();
            else if(name.equals("section_id"))
                sectionId   = reader.nextString();
            else if(isExtraField(name)) {
                // Extra values are stored as strings under their own field name.
                try {
                    extras.put(name, reader.nextString());
                } catch (JSONException e) {}
            }
            else
                reader.skipValue();
        }

        reader.endObject();
    }


    /**
     * Null names never count as extras; for any other name the app callback set in AppConfig
     * decides.
     */
    private boolean isExtraField(String name) {
        return name != null && AppConfig.get().getAppCallback().isExtraArticleField(name);
    }

    public String getArticleId() {
        return articleId;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getId() {
        return id;
    }

    /**
     * A match among the session's documents is preferred over the user's issue model. Any
     * exception on either path gives null, the same as no match.
     */
    public Issue getIssue() {
        try {
            Issue issue;
            if((issue=App.getInstance().getInitState().getSessionInfo().getDocument(getDocumentId()))!=null)
                return issue;

            if((issue= App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(getDocumentId()))!=null)
                return issue;
        } catch (Throwable t) {}

        return null;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getSectionId() {
        return sectionId;
    }
}
