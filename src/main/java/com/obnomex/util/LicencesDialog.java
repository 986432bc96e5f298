/*
 * Shows a dialog with an expandable list of licences, one group per licence name whose single
 * child shows that licence's text. createAdapter reads the base and additional name and text
 * string arrays from resources, appends the additional pairs to the base lists, and hands both
 * lists to LicencesAdapter. The text entries are file names; the adapter loads each text only when
 * its child view is first drawn and keeps it in a cache keyed by file name. Names and texts are
 * matched by index, so both lists must stay the same length.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.res.ArrayResourceIds;
import app.res.ItemIds;
import app.res.StringResources;
import app.res.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LicencesDialog {

    private static LicencesAdapter createAdapter(Context context) {
        LicencesAdapter licensesAdapter = new LicencesAdapter(context);

        ArrayList<String> licencesName = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(ArrayResourceIds.licencesName)));
        ArrayList<String> licenceFullText = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(ArrayResourceIds.licencesFullText)));

        ArrayList<String> additionalLicensesName = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(ArrayResourceIds.additionalLicencesName)));
        ArrayList<String> additionalLicenseFullText = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(ArrayResourceIds.additionalLicencesFullText)));

        // Additional entries are appended only when both additional arrays have items; the loop
        // reads index i from both, so they need equal length or get() throws
        // IndexOutOfBoundsException.
        if ((!additionalLicensesName.isEmpty()) && (!additionalLicenseFullText.isEmpty())){

            for (int i = 0; i < additionalLicensesName.size() || i < additionalLicenseFullText.size(); i++){
                licencesName.add(additionalLicensesName.get(i));
                licenceFullText.add(additionalLicenseFullText.get(i));
            }
        }

        licensesAdapter.setData(licencesName, licenceFullText);

        return licensesAdapter;
    }

    public static void showLicencesDialog(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog builder supplies the container through
        // setView.
        View licenceView = inflater.inflate(ItemIds.licences_dialog, null);
        ExpandableListView expandableListView = licenceView.findViewById(ViewIds.licencesDialogListView);

        LicencesAdapter licencesAdapter = createAdapter(context);

        expandableListView.setAdapter(licencesAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(licenceView);
        // A null listener means the OK button only closes the dialog.
        builder.setPositiveButton(StringResources.ok, null);

        builder.show();
    }

    static class LicencesAdapter extends BaseExpandableListAdapter {
        /**
         * Maps licence file name to loaded text, so each file is read at most once per adapter,
         * even when views are recycled.
         */
        Map<String, String> textCache = new HashMap<String, String>();

        ArrayList<String> licenceNames;
        ArrayList<String> licenceTexts;

        public LicencesAdapter(Context context) {

        }

        public void setData(ArrayList<String> licenceNames, ArrayList<String> licenceTexts) {
            this.licenceNames = licenceNames;
            this.licenceTexts = licenceTexts;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the upper 32 bits and the child into the lower 32: group 2,
            // child 0 gives 2 << 32 = 8589934592. With one child per group the low part is always
            // 0.
            long id = groupPosition;
            id <<= 32;
            id |= childPosition;

            return id;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each licence expands to exactly one child, its full text.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.licenceTexts.get(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; a new one is inflated from
            // license_dialog_text_item, whose root must be a TextView for the cast below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(ItemIds.license_dialog_text_item, parent, false);
            }

            // the layout root is the text view
            TextView htmlTextView = (TextView)convertView;

            // get the licence text
            String licenceFileName = this.licenceTexts.get(groupPosition);
            String licenceFileText = textCache.get(licenceFileName);

            // On a cache miss the text is loaded and stored, so the next expansion of the same
            // licence reuses it.
            if (licenceFileText == null) {
                licenceFileText = LicenceTextLoader.loadLicenceText(parent.getContext().getApplicationContext(), licenceFileName);
                textCache.put(licenceFileName, licenceFileText);
            }

            // set the text
            htmlTextView.setText(licenceFileText);

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.licenceNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.licenceNames.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(ItemIds.licenses_dialog_header_item, parent, false);
            }

            TextView licenceName = (TextView)convertView;
            licenceName.setText(this.licenceNames.get(groupPosition));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions alone, so they stay the same for an item as long as
            // the lists keep their order.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
