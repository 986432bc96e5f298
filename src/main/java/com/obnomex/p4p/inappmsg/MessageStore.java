/*
 * Keeps a capacity-limited inbox of InappMessage objects sorted by descending id. It persists them
 * as one JSON array in the file imm under the app data directory, opened with the build's file
 * key. The constructor loads the file, and add evicts the lowest id, with its cache folder, until
 * there is room. Lookups go through InappMessage.equals, so messages match by id alone.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageStore {
	static final Comparator<InappMessage> BY_ID_DESC = new Comparator<InappMessage>() {
		
		@Override
		public int compare(InappMessage lhs, InappMessage rhs) {
			// Subtracting ids puts higher ids first: comparing 5 with 9 gives 9 - 5 = 4, so 9
			// sorts ahead of 5.
			return rhs.getId() - lhs.getId();
		}
	};

	private List<InappMessage> messages = new ArrayList<>();
	private final int capacity;
	
	MessageStore(int capacity) {
		this.capacity = capacity;
		load();
	}
	
	private void evictOldest() {
		InappMessage oldest = null;
		for (InappMessage msg : messages) {
			// The lowest id counts as oldest, and its cached content folder is deleted along with
			// it.
			if (oldest == null || oldest.getId().intValue() > msg.getId().intValue()) {
				oldest = msg;
			}
		}
		if (oldest != null) {
			messages.remove(oldest);
			FileUtils.delete(oldest.getCacheDir(), true);
		}
	}
	
	void add(InappMessage message) {
		// With capacity 3 and three messages stored, 3 + 1 > 3 evicts once, then 2 + 1 does not,
		// so the new message is added.
		while (messages.size() + 1 > capacity) {
			evictOldest();
		}
		
		this.messages.add(message);
		Collections.sort(messages, BY_ID_DESC);
	}

	boolean contains(InappMessage msg) {
		return messages.contains(msg);
	}
	
	List<InappMessage> getMessages() {
		return messages;
	}
	
	List<InappMessage> getUnconfirmed() {
		List<InappMessage> unconfirmed = new ArrayList<>();
		for (InappMessage msg : messages) {
			if (!msg.isConfirmed()) {
				unconfirmed.add(msg);
			}
		}
		return unconfirmed;
	}
	
	List<InappMessage> getUnsynced() {
		List<InappMessage> unsynced = new ArrayList<>();
		for (InappMessage msg : messages) {
			if (msg.isConfirmed() && !msg.isSynced()) {
				unsynced.add(msg);
			}
		}
		return unsynced;
	}
	
	public synchronized boolean load() {
		// Cleared first, so a missing file leaves the store empty and a failed read keeps only the
		// entries added before the failure.
		messages.clear();
		InputStream in = null;
		
		try {
			File imm = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "imm");
			if (imm.exists()) {
				in = FileUtils.openInputStream(imm, App.getInstance().getBuildConfig().getFileKey());
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder b = new StringBuilder();
				String line = r.readLine();
				// Lines are joined without separators, which JSON does not need.
				while (line != null) {
					b.append(line);
					line = r.readLine();
				}
				r.close();
				JSONArray fromJson = new JSONArray(b.toString());
				
				for (int a = 0; a < fromJson.length(); a++) {
					// Non-object entries are skipped; an entry missing a required field throws and
					// ends the load with false.
					JSONObject jo = fromJson.optJSONObject(a);
					if (jo != null) {
						InappMessage msg = new InappMessage(jo);
						messages.add(msg);
					}
				}
				Collections.sort(messages, BY_ID_DESC);
				
				return true;
			}
			
		} catch (Throwable err) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
		return false;
	}
	
	public synchronized boolean save() {
		OutputStream out = null;
		
		try {
			out = FileUtils.openOutputStream(new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "imm"), App.getInstance().getBuildConfig().getFileKey());
			PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			JSONArray array = new JSONArray();
			for (InappMessage msg : messages) {
				// toJson returns each message's stored JSON, so flags set through the setters and
				// server-only keys are written too.
				array.put(msg.toJson());
			}
			w.write(array.toString());
			w.flush();
			w.close();
			
			return true;
		} catch (Throwable err) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
				}
			}
		}
		return false;
	}

	boolean replace(InappMessage message) {
		int loc = messages.indexOf(message);
		if (loc < 0) {
			return false;
		} else {
			InappMessage old = messages.get(loc);
			
			int resendAfterMinutes = old.getResendAfterHours();
			// The swap happens only when the stored copy has a positive resendAfterHours;
			// otherwise the stored copy stays and false is returned.
			if (resendAfterMinutes > 0) {
				messages.remove(loc);
				// Appended without re-sorting, so it sits after the other messages until the next
				// add or load sorts the list.
				messages.add(message);
				return true;
			} else {
				return false;
			}
		}
	}
}
