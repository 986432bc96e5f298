/*
 * Holds one phrase record read from a Gson JsonReader stream and fills in derived fields
 * afterwards. The constructor reads the object's known keys through readFromJson, then
 * initDerivedFields defaults cleanPhrase to phrase, parses any bracketed JSON array inside phrase,
 * and builds a title from it when none was given. equals and hashCode compare the same eight
 * fields and leave title and the parsed array out.
 */
package com.obnomex.p4p.tmgs;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhraseEntry {
	
	protected String id;
	protected String appId;
	protected String ssoId;
	protected long created;
	protected String phrase;
	protected String cleanPhrase;
	protected String title;
	protected boolean active;
	
	/**
	 * Null unless phrase contains a bracketed span that parses as a JSON array.
	 */
	protected JSONArray phrasesArray;
	/**
	 * Set from Objects.hashCode(id) each time an id key is read, and stays 0 when no id key
	 * appears, the same value a null id gives.
	 */
	protected long idHash;
	
	
	/**
	 * Takes the span from the first [ to the last ] of p_format, removes it and trims the rest. A
	 * non-empty remainder is returned as is; otherwise the non-empty phrase strings of p_pa's
	 * objects are joined by spaces. For format "Hi [..]" the result is "Hi"; for a format that is
	 * only the span, with entries phrase a and phrase b, it is "a b". A null array or format, no
	 * bracket pair, or an empty array returns p_fallback.
	 */
	public static String joinPhrases(final JSONArray p_pa,final String p_format,final String p_fallback) {
		if ((p_pa!= null) && (p_format != null)) {
			final int i_start = p_format.indexOf("[");
			final int i_end = p_format.lastIndexOf("]");
			if ((i_start != -1) && (i_end != -1) && (i_start < i_end)) {
				final String img = p_format.substring(i_start, i_end+1);
				if (p_pa.length() > 0) {
					// replace removes every occurrence of the span, not just the first.
					String n_title = p_format.replace(img, "").trim();
					if (n_title.length() == 0) {
						final List<String> phrases = new ArrayList<>();
						for (int i = 0; i < p_pa.length(); i++) {
							final JSONObject po = p_pa.optJSONObject(i);
							if (po != null) {
								final String ps = po.optString("phrase");
								// optString gives an empty string for a missing key, so entries
								// without a phrase are skipped.
								if ((ps != null) && (ps.length() > 0)) {
									phrases.add(ps);
								}
							}
						}
						n_title = TextUtils.join(" ", phrases);
					}
					return n_title;
				}
			}
		}		
		return p_fallback;
	}
	
	
	/**
	 * Uses the same first-[ to last-] span as joinPhrases and returns it parsed as a JSONArray, or
	 * null when the format is null, has no such span, or the span does not parse.
	 */
	public static JSONArray parseJsonArray(final String p_format) {
		if (p_format != null) {
			final int i_start = p_format.indexOf("[");
			final int i_end = p_format.lastIndexOf("]");
			if ((i_start != -1) && (i_end != -1) && (i_start < i_end)) {
				final String img = p_format.substring(i_start, i_end+1);
				try {
					return new JSONArray(img);
				} catch (Throwable tx) {
					// not a valid JSON array
				}
			}
		}		
		return null;
	}
	
	
	/**
	 * Must run after readFromJson. cleanPhrase is defaulted first so that it can serve as the
	 * title fallback; for example, a phrase whose span parses to an empty array gets cleanPhrase
	 * as its title.
	 */
	private void initDerivedFields() {
		if ((this.cleanPhrase == null) || (this.cleanPhrase.length() == 0)) {
			this.cleanPhrase = phrase;
		}
		this.phrasesArray = parseJsonArray(phrase);
		if ((this.title == null) || (this.title.length() == 0)) {
			this.title = joinPhrases(this.phrasesArray,phrase,this.cleanPhrase);
		}
	}
	
	
	/**
	 * Consumes exactly one JSON object from the reader.
	 */
	public PhraseEntry(final JsonReader p_reader) throws IOException  {
		this.readFromJson(p_reader);
		this.initDerivedFields();
		
	}
	
	public String getCleanPhrase() {
		return cleanPhrase;
	}
	
	
	public String getId() {
		return this.id;
	}
	
	public String getPhrase() {
		return this.phrase;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null) {
			final Class<?> objCls = obj.getClass();
			// Exact class match, so an instance of a subclass never equals a PhraseEntry.
			if (PhraseEntry.class == objCls) {
				final PhraseEntry obj2 = (PhraseEntry) obj;
				return (this.active == obj2.active)
						&& (this.idHash == obj2.idHash)
						&& (this.created == obj2.created)
						&& Objects.equals(this.phrase, obj2.phrase)
						&& Objects.equals(this.cleanPhrase, obj2.cleanPhrase)
						&& Objects.equals(this.appId, obj2.appId)
						&& Objects.equals(this.ssoId, obj2.ssoId)
						&& Objects.equals(this.id, obj2.id);
			}
		}
		return false;
	}	
	
	/**
	 * Expects the reader at the start of an object. Fields whose key is absent keep their current
	 * values; a known key with a JSON null sets the string fields to null, active to true and
	 * created to 0.
	 */
	public void readFromJson(final JsonReader p_reader) throws IOException {
		p_reader.beginObject();
		while (p_reader.hasNext()) {
			final String name = p_reader.nextName();
			// The branches below leave a null token unread; it is consumed once, after the branch.
			final boolean nextNull = (p_reader.peek()==JsonToken.NULL);
			if (name.equals("id")) {
				this.id = (p_reader.peek()==JsonToken.NULL) ? null : p_reader.nextString();
				this.idHash = Objects.hashCode(this.id);
			} else if (name.equals("appId")) {
				this.appId = nextNull ? null : p_reader.nextString();
			} else if (name.equals("ssoId")) {
				this.ssoId = nextNull ? null : p_reader.nextString();
			} else if (name.equals("phrase")) {
				this.phrase = nextNull ? null : p_reader.nextString();
			} else if (name.equals("cleanPhrase")) {
				this.cleanPhrase = nextNull ? null : p_reader.nextString();
			} else if (name.equals("title")) {
				this.title = nextNull ? null : p_reader.nextString();
			} else if (name.equals("active")) {
				// a null value counts as active
				this.active = nextNull ? true : p_reader.nextBoolean();
			} else if (name.equals("created")) {
				this.created = nextNull ? 0 : p_reader.nextLong();
			} else if (name.equals("image")) {
				// the image value is read but not used
				if (!nextNull) {
					p_reader.nextString();
				}
			} else {
				// skipValue already consumes the value, a null included, so continue bypasses the
				// nextNull call below.
				p_reader.skipValue();
				continue;
			}
			if (nextNull) {
				p_reader.nextNull();
			}
		}
		p_reader.endObject();	
	}

	@Override 
	public int hashCode() {
		return Objects.hash(this.active,
				this.phrase,
				this.cleanPhrase,
				this.appId,
				this.ssoId,
				this.id,
				this.idHash,
				this.created);		
	}
	
	
}
