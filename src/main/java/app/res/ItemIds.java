/*
 * Republishes the generated R.layout ids under identical names in app.res, so code in this package
 * can name a layout without importing the app's own R class. Each field holds exactly the int of
 * the generated entry of the same name, so inflating with either one gives the same layout.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Layouts of the app.
 */
public final class ItemIds {
    /**
     * The right-hand side must name an existing layout resource; removing or renaming a layout
     * file breaks this line at build time, because R then has no such entry.
     */
    public static final int act_inapp_browser = R.layout.act_inapp_browser;
    public static final int debug_welritec_fragment = R.layout.debug_welritec_fragment;
    public static final int debug_welritec_item = R.layout.debug_welritec_item;
    public static final int html_reader_activity = R.layout.html_reader_activity;
    public static final int licences_dialog = R.layout.licences_dialog;
    public static final int license_dialog_text_item = R.layout.license_dialog_text_item;
    public static final int licenses_dialog_header_item = R.layout.licenses_dialog_header_item;
    public static final int p4p_tmgs_item_displaying_other_results = R.layout.p4p_tmgs_item_displaying_other_results;
    public static final int p4p_tmgs_item_load_more = R.layout.p4p_tmgs_item_load_more;
    public static final int pdf_article_activity = R.layout.pdf_article_activity;
    public static final int pdf_article_page_ctrl_item = R.layout.pdf_article_page_ctrl_item;
    public static final int pdf_html5_activity = R.layout.pdf_html5_activity;
    public static final int pdf_index_activity = R.layout.pdf_index_activity;
    public static final int pdf_page_fragment = R.layout.pdf_page_fragment;
    public static final int pdf_page_thumb_item = R.layout.pdf_page_thumb_item;
    public static final int pdf_photo_description = R.layout.pdf_photo_description;
    public static final int pdf_reader_activity = R.layout.pdf_reader_activity;
}
