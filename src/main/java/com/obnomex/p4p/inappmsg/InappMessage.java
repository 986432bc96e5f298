/*
 * Holds one in-app message parsed from server or stored JSON, keeping that JSONObject as its
 * persisted form and mirroring confirmed and sync changes into it. HTML content lives in
 * index.html inside a per-id folder of the shared cache directory, and getContentUrl downloads it
 * on demand. Equality and hashing use only the id, so a fresh copy from the server matches the
 * stored one in list lookups.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InappMessage implements Parcelable {
	private int id;
	private String messageText;
	private String format;
	private String type;
	private boolean confirmed;
	private boolean synced;
	private JSONObject json;
	private File cachedFile;

	
	/**
	 * Throws JSONException when id, msg, format or type is missing, and the caller then loses the
	 * whole message; confirmed and sync default to false.
	 */
	InappMessage(JSONObject json) throws JSONException {
		this.json = json;
		this.id = json.getInt("id");
		this.messageText = json.getString("msg");
		this.format = json.getString("format");
		this.type = json.getString("type");
		this.confirmed = json.optBoolean("confirmed", false);
		this.synced = json.optBoolean("sync", false);
	}
	
	public File getCacheDir() {
		// The folder is named by the id, so message 42 uses a folder named 42 under the shared
		// cache directory.
		return new File(InappMessageSync.getCacheDir(), "" + id);
	}
	
	/**
	 * Returns a file URL only once index.html has content. Otherwise (missing, or left empty by a
	 * failed download) it starts a download and returns null on this call.
	 */
	public String getContentUrl() {
		if (cachedFile == null) {
			cachedFile = new File(getCacheDir(), "index.html");
		}
		if (cachedFile.length() > 0) {
			return "file://" + cachedFile.getAbsolutePath();
		} else {
			if (getFormat().equals("HTML")) {
				try {
					File cacheDir = getCacheDir();
					if (!cacheDir.isDirectory()) {
						cacheDir.mkdirs();
					}
					
					File target = new File(cacheDir, "index.html");
					// The empty placeholder keeps length zero until the download fills it, so
					// every call before then starts another download.
					if (!target.exists()) {
						target.createNewFile();
					}
					
					App.getInstance().getCacheStore().newGet(getMessageText())
							.setResponseProcessor(new HttpRequestFactory.FileDownloadHandler(target)).build2()
							.executeAsync();
				} catch (Throwable e) {

				}
			}
		}
		
		return null;
	}
	
	public Integer getId() {
		return id;
	}
	
	public String getMessageText() {
		return messageText;
	}

	public int getResendAfterHours() {
		if (json == null) {
			return -1;
		} else {
			// -1 means no resend interval, both when the key is absent and when json is null.
			return json.optInt("resendAfterHours", -1);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public String getFormat() {
		return format;
	}

	public boolean isConfirmed() {
		return confirmed;
	}
	
	public boolean isSynced() {
		return synced;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}
	
	void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
		try {
			// Also written into the JSON, because save persists toJson, which returns this object
			// as it stands.
			json.put("confirmed", confirmed);
		} catch (JSONException e) {
		}
	}
	
	public void setResend(boolean resend) {
		try {
			// Only the JSON carries the resend flag, with no matching field, so it is persisted
			// through toJson but does not appear in toString.
			json.put("resend", resend);
		} catch (Throwable e) {
		}
	}

	void setSynced(boolean synced) {
		this.synced = synced;
		try {
			json.put("sync", synced);
		} catch (JSONException e) {
		}
	}

	public JSONObject toJson() {
		// Builds JSON from the fields only when none exists, as after a Parcel whose JSON failed
		// to parse; otherwise the stored object, including any extra server keys, is returned.
		if (json == null) {
			try {
				json = new JSONObject();
				json.put("id", id);
				json.put("msg", messageText);
				json.put("format", format);
				json.put("type", type);
				json.put("confirmed", confirmed);
				json.put("sync", synced);
			} catch (Throwable e) {
			}
		}
		return json;
	}
	
	@Override
	public String toString() {
		return "InappMessage [mId=" + id + ", mMessgeText=" + messageText + ", mFormat=" + format + ", mType=" + type + ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(json.toString());
		dest.writeString(messageText);
		dest.writeString(format);
		dest.writeString(type);
		dest.writeByte((byte) (confirmed ? 1 : 0));
		dest.writeByte((byte) (synced ? 1 : 0));
	}

	public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
		public InappMessage createFromParcel(Parcel source) {
			return new InappMessage(source);
		}

		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};
	
	InappMessage(Parcel in) {
		this.id = in.readInt();
		this.messageText = in.readString();
		try {
			// The first string is the JSON text; when it parses, the msg inside it replaces
			// messageText.
			this.json = new JSONObject(this.messageText);
			this.messageText = json.getString("msg");
		} catch (Throwable e) {
		}
		// the plain message text follows the JSON string
		String text = in.readString();
		if (this.json == null) {
			// The plain text is used only when the JSON did not parse, but it must still be read
			// so the following reads stay aligned.
			this.messageText = text;
		}
		this.format = in.readString();
		this.type = in.readString();
		this.confirmed = in.readByte() == 1;
		this.synced = in.readByte() == 1;
	}
	
	
}
