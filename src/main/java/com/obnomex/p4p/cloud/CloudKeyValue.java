/*
 * Holds one key/value string pair, plus flags for whether it is in sync with the server and
 * whether it is marked deleted. CloudManager stores these by key. fromJSON and toJSONObject
 * convert them using the keys "key", "val", "isSync" and "isDeleted". Equality and hashing look
 * only at the key and value, never at the flags.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public class CloudKeyValue {

	protected final String key;
	protected String value;
	protected boolean sync, deleted;
    /**
     * Cache for getLongValue; once a parse succeeds, later calls return it without parsing again.
     */
    protected Long parsedValue;

	public CloudKeyValue(CloudManager src, String aKey, String aValue) {
		// Entries made with this constructor start unsynced, so needsSync reports true.
		this(src, aKey, aValue, false);
	}
	
	public CloudKeyValue(CloudManager src, String aKey, String aValue, boolean aSync) {
		key = aKey;
		value = aValue;
		sync = aSync;
	}

    public static CloudKeyValue fromJSON(JSONObject src) {
        if (src == null) {
            return null;
        }
        try {
            CloudKeyValue cloudKeyValue = new CloudKeyValue(CloudManager.getInstance(), src.getString("key"), src.getString("val"), src.getBoolean("isSync"));
            if (src.getBoolean("isDeleted")) {
                cloudKeyValue.markDeleted();
            }
            return cloudKeyValue;
        } catch (Throwable excp) {
            excp.printStackTrace();
        }
        return null;
    }

    /**
     * Deleting also clears the sync flag, so the removal counts as a pending change.
     */
    public synchronized void markDeleted() {
        sync = false;
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSync() {
		return sync;
	}

	public String getKey(){
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || CloudKeyValue.class != o.getClass()) return false;

		CloudKeyValue that = (CloudKeyValue) o;

		if (!key.equals(that.key)) return false;
		// Two entries with the same key and both values null are equal.
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	public boolean needsSync() {
		return !sync;
	}
	
	public void setSync(boolean aSync){
		sync = aSync;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject data = new JSONObject();
			
			data.put("key", key);
			data.put("val", value);
			data.put("isSync", sync);
            data.put("isDeleted", deleted);
            return data;
		} catch (Throwable excp) {
			excp.printStackTrace();
			// Unlike CloudFile, a failure here returns null rather than an empty object.
			return null;
		}
	}

	@Override
	public int hashCode() {
		int result = key.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	public synchronized String getValue() {
		return value;
	}

    /**
     * "42" returns 42 and caches it. "4x" or a null value returns defaultVal on every call, with
     * nothing cached. This class has no setter for value, so the cache cannot go stale here.
     */
    public long getLongValue(long defaultVal) {
        if (parsedValue != null) {
            return parsedValue;
        }
        try {
            parsedValue = Long.parseLong(getValue());
            return parsedValue;
        } catch (Throwable ign) {
            return defaultVal;
        }
    }

}
