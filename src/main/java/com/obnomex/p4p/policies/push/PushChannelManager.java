/*
 * Keeps the list of push channels that the server returns as a JSON array, and caches the raw
 * response in preferences so the next launch can load it lazily. Each channel's local subscription
 * is a boolean preference under PREF_CHANNEL_PREFFIX plus the id, and requestSync reads these to
 * bulk-subscribe every channel marked true. So a channel is left out of a sync when its preference
 * is false. mCurrChannels and mCurrChannelsById are replaced together under the object lock. When
 * the server reports push turned off, the manager tries again up to five times to turn it back on.
 */
package com.obnomex.p4p.policies.push;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.p4p.core.HttpRequestFactory.StringResponseHandler;
import com.obnomex.p4p.core.RequestParamProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *<pre>
 * Handles interaction with Push channels related request to and from server
 *  - Handles updating channel list
 *  - Handles subscribing to a particular channel
 *  - Handles exclusive subscribtion to one or more channels
 * Also handles case, when push-notification are deactivated, try to activate them back
 *</pre>
 */
public abstract class PushChannelManager extends FcmPushReceiver {

	public static final boolean DBG = false;

	public static final String TAG = "b";

	public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";
	public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";

	protected List<PushChannel> mCurrChannels;
	protected Map<String, PushChannel> mCurrChannelsById;

	/**
	 * Turns push on if it is off at app level, then starts a channel sync.
	 */
	public PushChannelManager() {
		super();
		EventPoster.register("evPushStateUpdated", this);

		if (!this.pushesEnabledOnAppLevel()) {
			this.setPushesEnabledOnAppLevel(true);
		}

		requestSync();
	}

	protected String getAllChannelsListWithSubscriptionStatusUrl(String appId,
			String udid, String lang) {
		String baseUrl = getBasePushServerUrl();
		// Every occurrence of "/mobile" is removed from the push URL to get the base. lang is
		// added only when non-null, and neither appid nor udid is encoded.
		String PUSHCHANNEL_GET = baseUrl + "/directpush/puchannel?";
		PUSHCHANNEL_GET += "appid=" + appId;
		PUSHCHANNEL_GET += "&udid=" + udid;
		if (lang != null) {
			PUSHCHANNEL_GET += "&lang=" + lang;
		}
		return PUSHCHANNEL_GET;
	}

	protected String getBasePushServerUrl() {
		return App.getInstance().getBuildConfig().getPushUrl().replace("/mobile", "");
	}

	protected String getBulkSubscribeUrl(String appId, String udid,
			String channelIds) {
		String baseUrl = getBasePushServerUrl();
		String PUSHCHANNEL_GET = baseUrl + "/directpush/puchannel?";
		PUSHCHANNEL_GET += "appid=" + appId;
		PUSHCHANNEL_GET += "&udid=" + udid;
		PUSHCHANNEL_GET += "&opcode=bulksubscribe";
		PUSHCHANNEL_GET += "&channel=" + channelIds;
		return PUSHCHANNEL_GET;
	}

	/**
	 * Searches the list in order. For an unknown id it returns a new local-only channel that is
	 * not added to the list, but that channel's constructor still saves a true preference if none
	 * exists.
	 */
	public PushChannel getChannel(String channelId) {
		List<PushChannel> channels = getCurrChannelList();
		for (int i = 0; i < channels.size(); i++) {
			PushChannel pc = channels.get(i);
			if (pc.getId().equals(channelId)) {
				return pc;
			}
		}
		return new PushChannel(channelId);
	}

	/**
	 * Reads only the saved preference, which defaults to false.
	 */
	public boolean getChannelSubscribeStatusSaved(String channelId) {
		String prefsKey = PREF_CHANNEL_PREFFIX + channelId;
		return getPrefs().getBoolean(prefsKey, false);
	}

	/**
	 * @return always non-null list of current supported channels this or last
	 *         session
	 */
	public synchronized List<PushChannel> getCurrChannelList() {

		// The first call parses the stored response, and a missing one, "[]", gives an empty list.
		// A parse failure is swallowed, and the fallback below then sets both collections to
		// empty.
		try {

			// Loaded lazily from the last stored response. The id map is filled from the same
			// list here.
			if (mCurrChannels == null) {
				mCurrChannels = parsePushChannelList(getPrefs().getString(
						PREF_LAST_CHANNELS_RESPONSE, "[]"));
				mCurrChannelsById = new HashMap<>();
				for (PushChannel ch : mCurrChannels) {
					mCurrChannelsById.put(ch.getId(), ch);
				}
			}
		} catch (Throwable th) {

		}

		if (mCurrChannels == null) {
			mCurrChannels = new ArrayList<>();
			mCurrChannelsById = new HashMap<>();
		}

		return mCurrChannels;
	}

	protected String getSubscribeUrl(String appId, String udid,
			boolean subscribe, String channelId) {
		String baseUrl = getBasePushServerUrl();
		String PUSHCHANNEL_GET = baseUrl + "/directpush/puchannel?";
		PUSHCHANNEL_GET += "appid=" + appId;
		PUSHCHANNEL_GET += "&udid=" + udid;
		PUSHCHANNEL_GET += subscribe ? "&opcode=subscribe"
				: "&opcode=unsubscribe";
		PUSHCHANNEL_GET += "&channel=" + channelId;
		return PUSHCHANNEL_GET;
	}

	/**
	 * Each element is read as a string and parsed again, so both objects and JSON-encoded strings
	 * work. A missing "id" throws and fails the whole parse; name defaults to "" and subscribed to
	 * false.
	 */
	protected List<PushChannel> parsePushChannelList(String respStr)
			throws Exception {
		List<PushChannel> out = new ArrayList<>();
		JSONArray jarr = new JSONArray(respStr);
		for (int i = 0; i < jarr.length(); i++) {
			JSONObject obj = new JSONObject(jarr.getString(i));
			out.add(new PushChannel(obj.getString("id"), obj.optString("name"),
					obj.optBoolean("subscribed", false)));
		}

		return out;
	}

	/**
	 * Sends the ids as one comma-joined bulksubscribe; a null or empty call does nothing. On
	 * success it fetches the list again, replaces it, and copies each channel's server flag into
	 * its preference. evPushchannelsUpdate is posted before that second response arrives, so it
	 * carries the earlier list.
	 */
	public void requestExclusiveSubcribeToChannels(String... toSubscribe) {
		if (toSubscribe == null || toSubscribe.length == 0)
			return;
		final String channelIds = TextUtils.join(",", toSubscribe);

		final String appId = App.getInstance().getBuildConfig().getAppId();
		RequestParamProvider params = App.getInstance().getSubscriptionPolicy();
		final String udid = params.getUdid();
		final String userLang = params.getLanguage2();

		final String bulkSubcribeUrl = getBulkSubscribeUrl(appId, udid,
				channelIds);

		App.getInstance()
				.getCacheStore()
				.newGet(bulkSubcribeUrl)
				.setResponseProcessor(new StringResponseHandler() {

					@Override
					public HttpResult processResponse(HttpResult response) {
						response = super.processResponse(response);

						if (response.isOk()) {
							// fetch current channels

							String channelListUrl = getAllChannelsListWithSubscriptionStatusUrl(
									appId, udid, userLang);
							App.getInstance()
									.getCacheStore()
									.newGet(channelListUrl)
									.setResponseProcessor(new StringResponseHandler() {
										@Override
										public HttpResult processResponse(
												HttpResult response) {
											response = super
													.processResponse(response);
											if (response.isOk()) {
												String respStr = response.getBody();
												setCurrChannelList(respStr);
												for (PushChannel ch : getCurrChannelList()) {
													// update pref values
													ch.setSubscribed(ch.isSubscribedOnServer());
												}
											}
											return response;
										}
									}).build2().executeAsync();
						}

						// TODO: check if list of channel before subscribing is
						// ok,

						EventPoster.post("evPushchannelsUpdate",
								getCurrChannelList());

						return response;
					}
				}).build2().executeAsync();
	}

	/**
	 * Needs mCurrChannelsById to exist already, which getCurrChannelList sets up. An unknown id is
	 * added as a local-only channel, its preference is written, and requestSync then sends the
	 * whole subscribed set.
	 */
	public void requestSubcribeToChannel(String channelId, boolean subscribe) {
		PushChannel ch;
		synchronized (this) {
			ch = mCurrChannelsById.get(channelId);
			if (ch == null) {
				ch = new PushChannel(channelId);
				mCurrChannels.add(ch);
				mCurrChannelsById.put(channelId, ch);
			}
		}

		ch.setSubscribed(subscribe);

		requestSync(); // this will automatically process the changes
	}

	/**
	 * Returns the cached list at once, or null if setup throws. When the fetch fails, the sync
	 * goes on with the cached list, and an empty list ends it. Example: preferences a=true and
	 * b=false send channel=a. The bulk response is not checked.
	 */
	public List<PushChannel> requestSync() {

		try {
			final String appId = App.getInstance().getBuildConfig().getAppId();
			RequestParamProvider params = App.getInstance().getSubscriptionPolicy();
			final String udid = params.getUdid();

			String url = getAllChannelsListWithSubscriptionStatusUrl(appId,
					udid, params.getLanguage2());

			App.getInstance()
					.getCacheStore()
					.newGet(url)
					.setResponseProcessor(new StringResponseHandler() {

						@Override
						public HttpResult processResponse(HttpResult response) {
							response = super.processResponse(response);

							if (response.isOk()) {
								setCurrChannelList(response.getBody());
							}

							List<String> toSubscribe = new ArrayList<String>();

							List<PushChannel> list = getCurrChannelList();

							if (list.size() == 0)
								return response;

							for (int i = 0; i < list.size(); i++) {
								PushChannel ch = list.get(i);
								if (ch.isSubscribed())
									toSubscribe.add(ch.getId());
							}

							String channelIds = TextUtils.join(",",
									toSubscribe);
							String bulkSubcribeUrl = getBulkSubscribeUrl(
									appId, udid, channelIds);
							// Subscribe all activ channels

							App.getInstance()
									.getCacheStore()
									.newGet(bulkSubcribeUrl)
									.build2()
									.executeAsync();

							// TODO: check if list of channel before
							// subscribing is
							// ok,

							EventPoster.post("evPushchannelsUpdate",
									getCurrChannelList());

							return response;
						}
					}).build2().executeAsync();

			return getCurrChannelList();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Sets the default subscription value if none is saved yet */
	public void setDafaultSubscribeStatus(String channelId, boolean dflt) {
		String prefsKey = PREF_CHANNEL_PREFFIX + channelId;
		SharedPreferences sp = getPrefs();
		if (!sp.contains(prefsKey))
			editPrefs().putBoolean(prefsKey, dflt).commit();
	}

	/**
	 * Saving the raw response feeds getCurrChannelList on the next launch. On a parse failure the
	 * old list stays and nothing is saved.
	 */
	private synchronized void setCurrChannelList(String respStr) {

		try {
			mCurrChannels = parsePushChannelList(respStr);
			mCurrChannelsById = new HashMap<>();
			for (PushChannel ch : mCurrChannels) {
				ch.initPrefIfMissing();
				mCurrChannelsById.put(ch.getId(), ch);
			}

			editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, respStr)
					.commit();
		} catch (Throwable th) {
			th.printStackTrace();
		}

	}

	/**
	 * Counts down on each "push off" report. Once it reaches zero, those reports go to the parent
	 * handler.
	 */
	protected int pushEnableTrialsLeft = 5;

	@Override
	public boolean uiEvent(String name, Object payload) {

		if (name.equals("evPushStateUpdated")) {

			boolean pushState = ((Boolean) payload).booleanValue();

			// The event is consumed here, and everything else, evAppInitDone included, goes to
			// AppPushManager.
			if (!pushState && pushEnableTrialsLeft > 0) {
				pushEnableTrialsLeft--;
				App.getInstance()
						.getThreadPool()
						.schedule(new Runnable() {
							@Override
							public void run() {
								PushChannelManager.this
										.setPushesEnabledOnAppLevel(true);
							}
						}, 30, TimeUnit.SECONDS);

				return true;
			}

		}

		return super.uiEvent(name, payload);
	}

	/**
	 * Each state refresh also resends the channel subscriptions.
	 */
	@Override
	public void updatePushesEnabledOnAppLevel() {
		super.updatePushesEnabledOnAppLevel();
		requestSync();
	}

	/**
	 * subscribedOnServer holds the server's flag, and isSubscribed reads the local preference; the
	 * preferences come from the enclosing manager.
	 */
	public class PushChannel {
		protected String channelId;
		protected String channelName;
		protected String prefKey;
		protected boolean subscribedOnServer;

		protected boolean localOnly = false;

		public PushChannel(String id, String name, boolean subscribed) {
			this.channelId = id;
			this.prefKey = PREF_CHANNEL_PREFFIX + id;
			this.channelName = name;
			this.subscribedOnServer = subscribed;
			// store the server value if nothing is saved yet
			initPrefIfMissing();
		}

		/**
		 * A channel known only locally defaults to subscribed.
		 */
		public PushChannel(String id) {
			this.channelId = id;
			this.prefKey = PREF_CHANNEL_PREFFIX + id;
			this.channelName = null;
			this.localOnly = true;
			this.subscribedOnServer = true;

			// store the default value if nothing is saved yet
			initPrefIfMissing();
		}

		protected String getPrefKey() {
			return prefKey;
		}

		/**
		 * Reads the preference on every call and defaults to false.
		 */
		public synchronized boolean isSubscribed() {
			return PushChannelManager.this.getPrefs().getBoolean(getPrefKey(), false);
		}

		public String getId() {
			return channelId;
		}

		public boolean isSubscribedOnServer() {
			return subscribedOnServer;
		}

		public void setSubscribed(boolean subscribed) {
			editPrefs().putBoolean(getPrefKey(), subscribed).commit();
		}

		@Override
		public String toString() {
			return "PushChannel{" + "id='" + channelId + '\'' + ", name='"
					+ channelName + '\'' + ", subscribedOnServer="
					+ subscribedOnServer + ", local=" + localOnly + '}';
		}

		/**
		 * The server flag only seeds the first preference. Later server values reach it only
		 * through requestExclusiveSubcribeToChannels, which writes setSubscribed directly.
		 */
		public void initPrefIfMissing() {
			if (!PushChannelManager.this.getPrefs().contains(getPrefKey())) {
				setSubscribed(subscribedOnServer);
			}
		}
	}

}
