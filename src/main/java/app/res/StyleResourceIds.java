/*
 * Republishes three dialog theme ids from the generated R.style under identical names; each field
 * holds exactly the generated int.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Styles of the app.
 */
public final class StyleResourceIds {
    public static final int AppTheme_Dialog = R.style.AppTheme_Dialog;
    public static final int AppTheme_ModalDialog = R.style.AppTheme_ModalDialog;
    public static final int AppTheme_ModalFullScreenDialog = R.style.AppTheme_ModalFullScreenDialog;
}
