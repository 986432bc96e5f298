/*
 * A plain rectangular interactive object with no spec data, keyed by its type name and unscaled
 * bounds, e.g. io_BOX_10_20_110_80.
 */
package app.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/** Box */
public class BoxObject extends InteractiveObject {

	public BoxObject(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public String computeKey() {
		return "io_" + typeToString(getType()) + "_" + getLeft() + "_" + getTop() + "_" + getRight() + "_" + getBottom();
	}

	@Override
	protected JSONObject getSpecData() {
		return null;
	}



}
