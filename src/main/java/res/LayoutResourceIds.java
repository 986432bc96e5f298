/*
 * Exposes the generated R layout ids of two storage-manager dialogs, options and migration
 * progress, as constants.
 */
package res;

import de.inFrankenNews.news.R;

/**
 * Layouts of the app.
 */
public final class LayoutResourceIds {
    public static final int p4pstorage_manager_options_dialog = R.layout.p4pstorage_manager_options_dialog;
    public static final int p4pstorage_migration_progress_dialog = R.layout.p4pstorage_migration_progress_dialog;
}
