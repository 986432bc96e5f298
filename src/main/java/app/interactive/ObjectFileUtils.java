/*
 * Reads and writes interactive objects as JSON text files. Reading goes through readText and then
 * InteractiveObjectManager.parseArray; writing turns each object into its toJson output and prints
 * the JSON string. Failures are printed and reported as null or false rather than thrown.
 */
package app.interactive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectFileUtils {


	/**
	 * A null list gives an empty array.
	 */
	public static JSONArray toJsonArray(List<InteractiveObject> objs) {
		JSONArray res = new JSONArray();
		if (objs != null) {
			for (int i = 0; i < objs.size(); i++) {
				res.put(objs.get(i).toJson());
			}
		}
		return res;
	}

	/**
	 * Null when reading or parsing fails.
	 */
	public static JSONObject readJson(File file) {
		try {
			String text = readText(file, "utf-8");
			return new JSONObject(text);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when the file can't be read or isn't a JSON array; a bad object inside makes parseArray
	 * return an empty list instead.
	 */
	public static List<InteractiveObject> readObjects(File file, InteractiveObjectManager parser) {
		try {
			String text = readText(file, "utf-8");
			JSONArray arr = new JSONArray(text);
			return parser.parseArray(arr);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lines are rejoined with '\n', so the final line break is dropped; an empty or unopenable
	 * file leaves sb null and returns null.
	 */
	public static String readText(File file, String enc) {
		BufferedReader reader = null;
		StringBuilder sb = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), enc));
			sb = new StringBuilder(reader.readLine());
			String line = reader.readLine();
			while (line != null) {
				sb.append('\n');
				sb.append(line);
				line = reader.readLine();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Throwable e) {
			}
		}
		return sb == null ? null : sb.toString();
	}

	public static boolean writeObjectMap(File dest, HashMap<Integer, List<InteractiveObject>> data) {
		try {
			// Integer keys are sorted numerically and then stored as their decimal strings.
			List<Integer> keys = new ArrayList<Integer>(data.keySet());
			Collections.sort(keys);
			JSONObject json = new JSONObject();
			for (int i = 0; i < keys.size(); i++) {
				Integer key = keys.get(i);
				JSONArray array = toJsonArray(data.get(key));
				json.put(key.toString(), array);
			}
			String s = json.toString();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dest)));
			writer.print(s);
			writer.flush();
			writer.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean writeJson(File dest, InteractiveObject object) {
		try {
			JSONObject json = object.toFileJson();
			// An object with no file form counts as success and no file is written.
			if (json == null) return true;
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dest)));
			writer.print(json.toString());
			writer.flush();
			writer.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean writeObjectList(File dest, List<InteractiveObject> data) {
		try {
			JSONArray json = toJsonArray(data);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dest)));
			writer.print(json.toString());
			writer.flush();
			writer.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}


}
