/*
 * Holds push switches parsed from pushSwitchDTOS, plus one locally built extra switch for product
 * recommendations and news. isPushAllowed maps a channel to its category through CategoryList and
 * asks the parsed switches whether push is on for it. The extra switch appears only in
 * getAllSwitches, so the lookups never see it.
 */
package com.obnomex.app.model;

import app.feed.ChannelSettings;

import com.obnomex.app.InfApp;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JsonObjectResponse;

import de.inFrankenNews.news.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PushSwitchList extends JsonObjectResponse {
    private List<ChannelSettings> switches = new ArrayList<>();
    private List<ChannelSettings> extraSwitches = new ArrayList<>();

    /**
     * Example: a channel with no category, or a category no switch covers, is allowed. A covered
     * category is allowed only if one covering switch is enabled.
     */
    public static boolean isPushAllowed(String pushChannelId) {
        String categoryId = CategoryList.getIdByPushChannel(pushChannelId);
        PushSwitchList list = InfApp.getInstance().getPushSwitches();
        if (!categoryId.isEmpty()) {
            if (list.hasSwitch(categoryId)) {
                return list.isSwitchEnabled(categoryId);
            }
        }

        return true;
    }

    @Override
    public void readData(long arg0, InputStream arg1) throws Exception {
        super.readData(arg0, arg1);
        JSONArray jSwitches = this.json.getJSONArray("pushSwitchDTOS");
        for (int i = 0; i < jSwitches.length(); i++) {
            ChannelSettings cs = new ChannelSettings(jSwitches.getJSONObject(i));
            switches.add(cs);
        }
        // Appended after the parsed switches on each read and kept in its own list.
        extraSwitches.add(new ChannelSettings("l3idpso1",
                App.getInstance().getResources().getString(R.string.produktempfehlungen_und_neuigkeiten),
                App.getInstance().getResources().getString(R.string.produktempfehlungen_und_neuigkeiten_description)));
    }

    public List<ChannelSettings> getAllSwitches() {
        List<ChannelSettings> all = new ArrayList<>();
        all.addAll(switches);
        all.addAll(extraSwitches);
        return all;
    }

    public List<ChannelSettings> getSwitches() {
        return switches;
    }

    /**
     * Returns true if any switch covering the category is enabled, so a category covered by one
     * disabled and one enabled switch counts as enabled.
     */
    public boolean isSwitchEnabled(String categoryId) {
        if (switches != null) {
            for (ChannelSettings x : switches) {
                if (x.hasCategory(categoryId) && x.isPushEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSwitch(String categoryId) {
        if (switches != null) {
            for (ChannelSettings x : switches) {
                if (x.hasCategory(categoryId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
