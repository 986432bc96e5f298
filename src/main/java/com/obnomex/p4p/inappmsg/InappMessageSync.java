/*
 * Keeps the device's in-app message inbox in step with two server endpoints. fetch posts device
 * and app ids and merges the returned messages into a MessageStore, while confirm posts one
 * message id and marks it confirmed and synced once a reply parses. Both requests run through the
 * app's HTTP factory, and their handlers update the shared store, save it and post events. refresh
 * re-posts confirmations for messages that are confirmed but not synced, and it runs on
 * construction and on every getMessages call.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppConfigHolder;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.p4p.core.HttpRequestFactory.StringResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappMessageSync {
	private String fetchUrl, confirmUrl;
	private MessageStore store;
	private boolean enabled = false;
	/**
	 * Shared by all instances and messages, and set once on first use.
	 */
	private static File cacheDir;

	public InappMessageSync(String fetchUrl, String confirmUrl, int inboxSize) {
		store = new MessageStore(inboxSize);
		this.fetchUrl = fetchUrl;
		this.confirmUrl = confirmUrl;
		enabled = true;
		// The store loads from disk first, then pending confirmations are retried straight away.
		refresh();
	}

	public static File getCacheDir() {
		if (cacheDir == null) {
			cacheDir = App.getInstance().getFileStoragePolicy().getInAppMsgsDir();
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}

	static OkHttpClient createHttpClient() {
		HttpRequestFactory http = App.getInstance().getCacheStore();
		AppConfigHolder cfg = AppConfigHolder.current;
		// Every request uses a client built from the current config's base URL and API key.
		return http.clientFor(cfg.baseUrl, cfg.apiKey);
	}
	
	public void confirm(InappMessage message) {
		confirm(message, false);
	}
	
	public void confirm(InappMessage message, boolean resend) {
		if (!enabled) {
			return;
		}
		
		String udid = App.getInstance().getSubscriptionPolicy().getUdid();
		String appId = App.getInstance().getSetupPolicy().getStoreId();
		// The resend flag goes into the message JSON before the request, so the handler's store
		// save persists it.
		message.setResend(resend);

		Map<String, String> params = new HashMap<String, String>();
		params.put("applicationId", appId);
		params.put("udid", udid);
		params.put("msgId", message.getId() + "");

		App.getInstance().getSubscriptionPolicy().putCommonParams(params);

		App.getInstance().getCacheStore()
				.newPost(confirmUrl, createHttpClient())
				.addFormParams(params)
				.setResponseProcessor(new ConfirmResponseHandler(message))
				.build2()
				.executeAsync();
	}

	public void fetch() {
		if (!enabled) {
			return;
		}
		
		String udid = App.getInstance().getSubscriptionPolicy().getUdid();
		String appId = App.getInstance().getSetupPolicy().getStoreId();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("applicationId", appId);
		params.put("udid", udid);

		App.getInstance().getSubscriptionPolicy().putCommonParams(params);

		App.getInstance().getCacheStore()
				.newPost(fetchUrl, createHttpClient())
				.addFormParams(params)
				.setResponseProcessor(new FetchResponseHandler())
				.build2()
				.executeAsync();
	}
	
	public List<InappMessage> getMessages() {
		if (!enabled) {
			return new ArrayList<>(1);
		}
		// Every read re-posts pending confirmations first; the list returned is the store's own
		// list, not a copy.
		refresh();
		return store.getMessages();
	}

	public List<InappMessage> getPendingMessages() {
		if (!enabled) {
			return new ArrayList<>(1);
		}
		return store.getUnconfirmed();
	}
	
	public void refresh() {
		if (!enabled) {
			return;
		}
		
		String udid = App.getInstance().getSubscriptionPolicy().getUdid();
		String appId = App.getInstance().getSetupPolicy().getStoreId();

		// Each confirmed but unsynced message gets its own request; once a reply parses, both
		// flags are set, so the message drops out of later refreshes.
		for (InappMessage msg : store.getUnsynced()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("applicationId", appId);
			params.put("udid", udid);
			params.put("msgId", msg.getId() + "");

			App.getInstance().getSubscriptionPolicy().putCommonParams(params);

			App.getInstance().getCacheStore().newPost(confirmUrl, createHttpClient()).addFormParams(params).setResponseProcessor(new ConfirmResponseHandler(msg)).build2().executeAsync();
		}
	}

	private class FetchResponseHandler extends StringResponseHandler {

		@Override
		public HttpResult processResponse(HttpResult httpResult) {
			// A null result or an empty body is returned untouched.
			httpResult = super.processResponse(httpResult);

			if (httpResult != null) {
				String response = httpResult.getBody();
				if (response != null && response.length() > 0) {

					try {
						// The body is expected to be a JSON array whose first object has a status
						// and, when it is ok, a messages array.
						JSONArray ja = new JSONArray(response);
						JSONObject jo = ja.getJSONObject(0);
						String status = jo.getString("status");

						if (status.equalsIgnoreCase("ok")) {
							JSONArray msgs = jo.getJSONArray("messages");
							
							// Every message is parsed before the store is touched, so one
							// malformed entry aborts the whole response with no partial changes.
							List<InappMessage> inMessages = new ArrayList<>();
							for (int i = 0; i < msgs.length(); i++) {
								JSONObject msgObj = msgs.getJSONObject(i);
								InappMessage im = new InappMessage(msgObj);
								inMessages.add(im);
							}
							
							for (InappMessage msg : inMessages) {
								// Known ids go through replace, which may keep the stored copy;
								// new ids are added, which can evict the lowest id when the inbox
								// is full.
								if (store.contains(msg)) {
									store.replace(msg); // store will decide on it's own if exchange is done
								} else {
									store.add(msg);
								}
							}
							
							store.save();
							
							
							
							// Downloads start for every HTML message in the response, even one
							// whose stored copy replace kept.
							for (final InappMessage msg : inMessages) {
								if (msg.getFormat().equals("HTML")) {
									try {
										File cacheDir = msg.getCacheDir();
										if (!cacheDir.isDirectory()) {
											cacheDir.mkdirs();
										}

										
										File target = new File(cacheDir, "index.html");
										if (!target.exists()) {
											target.createNewFile();
										}
										
										// For HTML messages the message text is the content URL;
										// common params are appended before the GET.
										Uri transformedUri = App.getInstance().getSubscriptionPolicy().appendCommonParams(Uri.parse(msg.getMessageText()));
										App.getInstance().getCacheStore().newGet(transformedUri).setResponseProcessor(new HttpRequestFactory.FileDownloadHandler(target) {
											@Override
											public HttpResult processResponse(HttpResult arg0) {
												HttpResult result = super.processResponse(arg0);
												if (result != null && result.isOk()) {
													// Only a successful download announces new content,
													// carrying the message object from this response.
													EventPoster.post("evInappMessageContentUpdated", msg);
												}
												return result;
											}
										}).build2().executeAsync();
									} catch (Throwable e) {
									}
								}
							}
							// Posted after the save, once the downloads have been started but not
							// finished.
							EventPoster.post("evInappMessagesUpdated", InappMessageSync.this);
						} else {
							String error = jo.getString("error");
							httpResult.setProcessingError(new Exception(error));
						}
					} catch (JSONException e) {
						httpResult.setProcessingError(e);
					}
				}

			}

			return httpResult;
		}
	}

	private class ConfirmResponseHandler extends StringResponseHandler {
		private InappMessage message;

		public ConfirmResponseHandler(InappMessage message) {
			this.message = message;
		}

		@Override
		public HttpResult processResponse(HttpResult httpResult) {
			httpResult = super.processResponse(httpResult);

			if (httpResult != null) {
				String response = httpResult.getBody();
				if (response != null && response.length() > 0) {

					try {
						JSONArray ja = new JSONArray(response);
						JSONObject jo = ja.getJSONObject(0);
						// Both flags are set as soon as the body parses and before the status is
						// read, so a non-ok reply still marks the message; only the event depends
						// on ok.
						message.setConfirmed(true);
						message.setSynced(true);
						
						// A message confirmed before it reached the store is added here, which can
						// evict the lowest id.
						if (!store.contains(message)) {
							store.add(message);
						}
						
						store.save();
						
						String status = jo.getString("status");
						if (status.equalsIgnoreCase("ok")) {
							EventPoster.post("evInappMessagesConfirmed", message);
						} else {
							String error = jo.getString("error");
							httpResult.setProcessingError(new Exception(error));
						}
					} catch (JSONException e) {
						httpResult.setProcessingError(e);
					}
				}

			}
			return httpResult;
		}
	}
}
