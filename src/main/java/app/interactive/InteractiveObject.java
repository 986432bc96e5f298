/*
 * Describes a rectangle on a page in page coordinates, maps it to screen coordinates with
 * applyScreenSize, and converts to and from a JSON form with type, page size, bounds, a hash key
 * and optional subclass spec data. Subclasses supply the key and spec data; hit tests and centers
 * use the scaled bounds, so applyScreenSize must run before them.
 */
package app.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Base-class for all interactive objects */
public abstract class InteractiveObject {


	/**
	 * Cached result of computeKey, filled on the first getKey call.
	 */
	protected String key;

	public static enum ObjectType {
		BOX,
		CROSSWORD
	}

	protected ObjectType type;

	protected int pageWidth, pageHeight;
	protected int left, top, right, bottom;
	protected int scaledLeft, scaledTop, scaledRight, scaledBottom;
	/**
	 * Stay at 1 until applyScreenSize runs.
	 */
	protected double scaleX = 1f, scaleY = 1f;
	protected boolean selected = false;
	protected Object tag;

	public static String typeToString(ObjectType type) {
		switch (type) {
			case CROSSWORD:
				return "CROSSWORD";
			case BOX:
			default:
				return "BOX";
		}
	}

	/**
	 * Any string other than CROSSWORD, including an unknown type, maps to BOX.
	 */
	public static ObjectType typeFromString(String s) {
		if (s.equals("CROSSWORD")) return ObjectType.CROSSWORD;
		return ObjectType.BOX;
	}

	public void select() {
		this.selected = true;
	}

	public int getBottom() {
		return bottom;
	}


	/**
	 * Edges count as inside.
	 */
	public boolean containsPoint(float x, float y) {
		return y >= getScaledTop() && y <= getScaledBottom() && x >= getScaledLeft() && x <= getScaledRight();
	}

	protected final JSONObject readSpecData(JSONObject json) {
		return json.optJSONObject("specData");
	}

	/**
	 * Once cached, the key does not follow later changes to the bounds.
	 */
	public String getKey() {
		if (key == null) key = computeKey();
		return key;
	}

	public Object getTag() {
		return tag;
	}

	public ObjectType getType() {
		return type;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}

	public int getScaledBottom() {
		return scaledBottom;
	}

	/**
	 * Shifting right by one halves the sum, e.g. (10 + 21) >> 1 = 15.
	 */
	public int getCenterX() {
		return (getScaledLeft() + getScaledRight()) >> 1;
	}

	public int getCenterY() {
		return (getScaledTop() + getScaledBottom()) >> 1;
	}

	public int getScaledLeft() {
		return scaledLeft;
	}

	public int getScaledRight() {
		return scaledRight;
	}

	public int getScaledTop() {
		return scaledTop;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public int getTop() {
		return top;
	}

	public InteractiveObject(ObjectType type) {
		this.type = type;
	}

	/**
	 * Expects type, page with w and h, and b as [left, top, right, bottom]; a missing entry throws
	 * JSONException.
	 */
	public InteractiveObject(JSONObject json) throws JSONException {
		JSONObject page = json.getJSONObject("page");
		this.type = typeFromString(json.getString("type"));
		this.pageWidth = page.getInt("w");
		this.pageHeight = page.getInt("h");
		JSONArray b = json.getJSONArray("b");
		this.left = b.getInt(0);
		this.top = b.getInt(1);
		this.right = b.getInt(2);
		this.bottom = b.getInt(3);
	}

	protected void setPageAndBounds(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		// Fields are assigned before this check, so on an exception they already hold the rejected
		// values.
		if (left > right || top > bottom || pageHeight < 1 || pageWidth < 1) throw new IllegalArgumentException();
	}

	public void applyScreenSize(int width, int height) {
		// Example: page width 1000 on a 500 pixel screen gives scaleX 0.5, so left 333 becomes
		// 166.5 and rounds to 167.
		this.scaleX = (double)width / (double)pageWidth;
		this.scaleY = (double)height / (double)pageHeight;
		this.scaledLeft = (int)Math.round((double) left * scaleX);
		this.scaledTop = (int)Math.round((double) top * scaleY);
		this.scaledRight = (int)Math.round((double) right * scaleX);
		this.scaledBottom = (int)Math.round((double) bottom * scaleY);
		int pw2 = (int)Math.round((double) pageWidth * scaleX);
		int ph2 = (int)Math.round((double) pageHeight * scaleY);
	}

	public abstract String computeKey();
	protected abstract JSONObject getSpecData() throws JSONException;

	public boolean isValid(JSONObject editedObjectJson) {
		return true;
	}

	public JSONObject toFileJson() throws JSONException {
		return null;
	}

	/** Returns the json representation of this object */
	public final JSONObject toJson() {
		// Any exception, including from computeKey or getSpecData, makes this return null.
		try {
			JSONObject json = new JSONObject();
			json.put("type", typeToString(this.type));
			JSONObject page = new JSONObject();
			page.put("w", this.pageWidth);
			page.put("h", this.pageHeight);
			json.put("page", page);
			JSONArray b = new JSONArray();
			b.put(left);
			b.put(top);
			b.put(right);
			b.put(bottom);
			json.put("b", b);
			json.put("hash", computeKey());
			JSONObject spec = getSpecData();
			if (spec != null) {
				json.put("specData", spec);
			}
			return json;
		} catch (Throwable e) {
		}
		return null;
	}



}
