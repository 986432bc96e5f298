/*
 * Describes a search filter: access and format restrictions, a date range with its starting
 * values, selected table-of-contents ids and flags. It can travel between Android components as a
 * Parcelable. Builder creates a default filter and adjusts it, and build applies the downloaded or
 * accessible choices to the access field. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;
import com.obnomex.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TMGSFilter implements Parcelable {
    public enum AccessFilter {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES,
    }

    public enum FormatFilter {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES,
    }

    protected AccessFilter access   = AccessFilter.ALL_ISSUES;
    protected FormatFilter format   = FormatFilter.ALL_ISSUES;
    protected Date fromDate;
    protected Date toDate;
    protected Date initialFromDate;
    protected Date initialToDate;
    protected SparseBooleanArray selections;
    protected boolean filterEnabled, sortEnabled;
    protected ArrayList<Integer> selectedIds;

    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            return new TMGSFilter(in);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * Without a configured AppConfig, both dates become the app's current date, sorting is off and
     * the id list is empty. The initial dates keep the starting values once the dates are later
     * changed.
     */
    protected TMGSFilter() {
        // the defaults come from the app's callback while a TMGS manager is set up
        ContentItem app = AppConfig.get() == null ? null : AppConfig.get().getAppCallback();
        fromDate        = app != null ? app.getFilterFromDate() : App.getInstance().getCurrentDate();
        toDate          = app != null ? app.getFilterToDate() : App.getInstance().getCurrentDate();
        initialFromDate = fromDate;
        initialToDate   = toDate;
        selections      = new SparseBooleanArray();
        filterEnabled   = false;
        sortEnabled     = app != null && app.isFilterSortEnabled();
        selectedIds     = app != null ? app.getFilterSelectedIds() : new ArrayList<>();
    }

    /**
     * Compares only access, format, the two current dates and the selections. The initial dates,
     * both flags and selectedIds are ignored.
     */
    public boolean equals(Object o) {
        if(this==o)
            return true;
        if(o==null || getClass() != o.getClass())
            return false;

        TMGSFilter filter = (TMGSFilter)o;
        if(access != filter.access)
            return false;
        if(format != filter.format)
            return false;
        if(!fromDate.equals(filter.fromDate))
            return false;
        if(!toDate.equals(filter.toDate))
            return false;
        if(!selections.equals(filter.selections))
            return false;

        return true;
    }

    /**
     * XORs the hashes of the same fields equals compares, so equal filters hash alike.
     */
    public int hashCode() {
        int code = access.hashCode();

        code    ^= format.hashCode();
        code    ^= fromDate.hashCode();
        code    ^= toDate.hashCode();
        code    ^= selections.hashCode();

        return code;
    }

    /**
     * Enums travel as ordinals, so reordering AccessFilter or FormatFilter constants changes what
     * stored parcels mean. Note the interleaved order: from, initial from, to, initial to.
     */
    protected TMGSFilter(Parcel in) {
        int idx         = in.readInt();
        access          = AccessFilter.values()[idx];

        idx             = in.readInt();
        format          = FormatFilter.values()[idx];
        fromDate        = new Date(in.readLong());
        initialFromDate = new Date(in.readLong());
        toDate          = new Date(in.readLong());
        initialToDate   = new Date(in.readLong());
        selections      = in.readSparseBooleanArray();
        // readValue returns a boxed Boolean, which the cast unboxes.
        filterEnabled   = (boolean)in.readValue(getClass().getClassLoader());
        sortEnabled     = (boolean)in.readValue(getClass().getClassLoader());
        selectedIds     = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(access.ordinal());
        dest.writeInt(format.ordinal());
        dest.writeLong(fromDate.getTime());
        dest.writeLong(initialFromDate.getTime());
        dest.writeLong(toDate.getTime());
        dest.writeLong(initialToDate.getTime());
        dest.writeSparseBooleanArray(selections);
        dest.writeValue(filterEnabled);
        dest.writeValue(sortEnabled);
        dest.writeSerializable(selectedIds);
    }

    /**
     * Starts from a default filter and edits it in place. build returns that same object rather
     * than a copy, so setters called after build still change it.
     */
    public static class Builder {
        protected TMGSFilter template   = new TMGSFilter();
        protected TMGSFilter filter     = new TMGSFilter();
        protected Calendar calendar;
        protected boolean downloadedOnly;
        protected boolean accessibleOnly;

        public Builder() {
            calendar    = DateUtil.newGmtCalendar();
            DateUtil.clearTimeOfDay(calendar);
        }

        public TMGSFilter build() {
            TMGSFilter filter   = this.filter;

            // Access is upgraded only while it is still ALL_ISSUES. If both options are set,
            // downloadedOnly takes precedence over accessibleOnly.
            if(filter.access==AccessFilter.ALL_ISSUES) {
                if(downloadedOnly)
                    filter.access   = AccessFilter.DOWNLOADED_ISSUES;
                else if(accessibleOnly)
                    filter.access   = AccessFilter.ACCESSIBLE_ISSUES;
            }

            return filter;
        }

        /**
         * The stored date is DateUtil.startOfDay of the argument, not the argument itself.
         */
        public Builder setToDate(Date date) {
            filter.toDate  = DateUtil.startOfDay(date);
            return this;
        }

        /**
         * Selections only ever hold true entries; deselecting removes the key instead of storing
         * false.
         */
        public Builder setSelected(int toc, boolean selected) {
            if(selected)
                filter.selections.put(toc, selected);
            else
                filter.selections.delete(toc);

            return this;
        }

        public Builder setAccessibleOnly(boolean accessible) {
            accessibleOnly  = accessible;
            return this;
        }

        public Builder setDownloadedOnly(boolean downloaded) {
            downloadedOnly  = downloaded;
            return this;
        }

        /**
         * The match is exact and case-sensitive: only "pdf" and "html" pick a format, and every
         * other string resets the format to ALL_ISSUES.
         */
        public Builder setFormat(String format) {
            if (format.equals("pdf"))
                filter.format = FormatFilter.PDF_ISSUES;
            else if (format.equals("html"))
                filter.format = FormatFilter.HTML_ISSUES;
            else
                filter.format = FormatFilter.ALL_ISSUES;

            return this;
        }


        /**
         * Like setToDate, this stores DateUtil.startOfDay of the given date.
         */
        public Builder setFromDate(Date date) {
            filter.fromDate = DateUtil.startOfDay(date);

            return this;
        }
    }
}
