/*
 * Tracks the app's external storage volumes, remembers in default preferences which one the user
 * picked as primary, and moves, deletes or leaves downloaded data when that choice changes. A
 * lazily created singleton caches the default volume and the chosen primary volume. Static mount
 * checks post unmount events, and a StorageStateListener started by an activity turns those events
 * into blocking dialogs. The chooser dialog lists the volumes built by getVolumes, and its apply
 * button starts a PrimaryStorageMigration. That task asks for a mode on the main thread, runs a
 * file operation in the background while mirroring FileOperation progress events into a progress
 * dialog, and reports the outcome in a final dialog.
 */
package com.obnomex.p4p.policies.storage;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.p4p.policies.storage.download.zip.StubDownloadManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadManager;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOperation;
import com.obnomex.util.LicenceTextLoader;

import java.io.File;
import java.lang.ref.WeakReference;

import res.LayoutResourceIds;
import app.res.StringResources;
import app.res.StyleResourceIds;
import app.res.ViewIds;

/*
 * Manages storage devices
 *
 */
public class StorageManager {


    /**
     * Shared instance, created by the first getInstance call. Its constructor resolves the default
     * volume straight away.
     */
    protected static StorageManager instance = null;

    /**
     * Holds the migration most recently started by startMigration; each new start replaces it.
     * Being static, it keeps the running task referenced while its dialogs are open.
     */
    protected static PrimaryStorageMigration migration = null;

    /**
     * The returned listener does nothing until the caller invokes onStart, which registers it for
     * the unmount events and runs the readiness check.
     */
    public static StorageStateListener createStorageListener( Activity activity ){
        return new StorageStateListener( activity );
    }

    /**
     * Any state other than MEDIA_MOUNTED counts as unmounted, including a read-only mount or
     * removed media. In that case the main-storage event is posted before returning true, so every
     * started StorageStateListener shows its close-only dialog.
     */
    public static boolean isMainStorageUnmounted(){
       if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
           EventPoster.post( "evP4PStorageMainStorageUnmounted",null );
           return true;
       }
       return false;
    }

    /**
     * Same check for a chosen directory, but it posts the primary-storage event. Listeners answer
     * that event with a dialog that can also offer a change of storage.
     */
    public static boolean isPrimaryStorageUnmounted( File dir){
        if(!EnvironmentCompat.getStorageState( dir ).equals(Environment.MEDIA_MOUNTED)) {
            EventPoster.post( "evP4PStoragePrimaryStorageUnmounted",null );
            return true;
        }
        return false;
    }

    /**
     * On first use the constructor builds and caches the default volume, so the App instance used
     * as context must already exist at that point.
     */
    public static StorageManager getInstance(){
        if( instance == null ){
            instance = new StorageManager();
        }
        return instance;
    }


    /**
     * defaultVolume is filled once by getDefaultVolume and never replaced afterwards.
     * primaryVolume is set by setPrimaryVolume or by the path lookup in getPrimaryVolume.
     */
    protected StorageVolume defaultVolume;
    protected StorageVolume primaryVolume;

    /**
     * Passing false skips the mount check, so the default volume is built and cached even when the
     * storage is unmounted at construction time.
     */
    protected StorageManager(){
        getDefaultVolume(  false );
    }

    /**
     * Using the application object as context keeps volume paths and labels independent of any
     * activity's lifetime.
     */
    private Context getContext(){
        return App.getInstance();
    }

    /**
     * Capacity of the filesystem holding dir, computed as block size times block count. For
     * example, 4096-byte blocks times 3,906,250 blocks gives 16,000,000,000 bytes. Any failure
     * returns -1, including a null dir or a path StatFs rejects.
     */
    public static long getTotalBytes( File dir ){
        try {
            StatFs st = new StatFs(dir.getAbsolutePath());
            long size;
            long blockSize;
            // Below API 18 only the int getters exist. Their values are widened into long
            // variables before the multiply, so the product cannot overflow int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = st.getBlockSize();
            } else {
                blockSize = st.getBlockSizeLong();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = (long) st.getBlockCount();
            } else {
                size = st.getBlockCountLong();
            }
            return (blockSize * size);
        } catch ( Throwable all ){
            return -1;
        }
    }

    /**
     * Both the default volume and the user's primary volume must be mounted, readable and
     * writable. Passing true makes each lookup check the mount state first, which posts the
     * matching unmounted event, so calling this also triggers the listener dialogs. The primary
     * lookup also returns null when the saved path no longer matches any mounted volume, and that
     * likewise gives false.
     */
    public static boolean isPrimaryStorageReady(){
        StorageManager istm = StorageManager.getInstance();
        StorageVolume dv = istm.getDefaultVolume( true );
        if( dv == null || !dv.isMounted() || !dv.isWritable()){
            return false;
        }
        dv = StorageManager.getInstance().getPrimaryVolume( true );
        if( dv == null || !dv.isMounted() || !dv.isWritable()){
            return false;
        }
        return true;
    }

    /**
     * Same computation as getTotalBytes, but it counts only the blocks available to the app. In
     * the migration space check a -1 here makes the target look full.
     */
    public static long getAvailableBytes( File dir ){
        try {
            StatFs st = new StatFs(dir.getAbsolutePath());
            long size;
            long blockSize;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = st.getBlockSize();
            } else {
                blockSize = st.getBlockSizeLong();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = st.getAvailableBlocks();
            }else {
                size = st.getAvailableBlocksLong();
            }
            return (blockSize * size);
        } catch ( Throwable all ){
            return -1;
        }
    }

    /**
     * Builds one volume for each app-specific external files directory the platform reports; such
     * entries may be null for devices that are not available. The entry equal to the default
     * volume's root reuses its label. Every other entry gets the external-card label formatted
     * with its index, so index 2 receives 2 as its argument. New objects are made on each call, so
     * callers compare them with equals, which looks only at the root directory.
     */
    public StorageVolume[] getVolumes( boolean cleanUninstallActive ){
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs( getContext() );
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs( getContext(), null);
        StorageVolume[] retVal = new StorageVolume[externalFilesDirs.length];
        final StorageVolume defaultVolume = getDefaultVolume( cleanUninstallActive );
        File defaultVolRoot = defaultVolume.getRootDir();
        for (int count = 0; count < externalFilesDirs.length; ++count) {
            // File.equals compares paths, so a volume counts as the default when its directory
            // matches the default root path.
            final boolean isDefault =defaultVolRoot != null && defaultVolRoot.equals( externalFilesDirs[count] );
            final String label = isDefault ? defaultVolume.getLabel() : getContext().getString( StringResources.p4pstorageExternalSdcardName,count).trim();
            retVal[count] = new StorageVolume(  externalFilesDirs[count],label );
            // A volume whose cache dir cannot be matched keeps a null cache dir, unless its root
            // has no parent, in which case it falls back to the default cache dir.
            retVal[count].resolveCacheDir( externalCacheDirs );
        }
        return retVal;
    }

    /**
     * With cleanUninstallActive true, the main storage state is checked first and null is returned
     * when it is unmounted, after the event has been posted. Otherwise the cached volume is
     * returned whatever its current state. The first build takes the app's external files and
     * cache dirs and labels them as external card 0 when the main storage is removable, or as
     * internal otherwise.
     */
    public StorageVolume getDefaultVolume( boolean cleanUninstallActive ){
        if( cleanUninstallActive  && isMainStorageUnmounted()){
            return null;
        }
        if( defaultVolume != null ){
            return defaultVolume;
        }
        File internalFiles = getContext().getExternalFilesDir( null );
        File cif= getContext().getExternalCacheDir();
        String label = null;
        if( Environment.isExternalStorageRemovable()) {
             label = getContext().getString( StringResources.p4pstorageExternalSdcardName,0 ).trim();
        } else {
            label = getContext().getString( StringResources.p4pstorageInternalSdcardName );
        }
        StorageVolume sv = new StorageVolume(  internalFiles,label );
        defaultVolume = sv;
        // The cache dir is assigned directly because this volume is the fallback that
        // resolveCacheDir itself uses for roots without a parent.
        defaultVolume.cacheDir = cif;
        return sv;
    }

    /**
     * When no path has been saved, the primary volume is the default volume. Otherwise the saved
     * root can be mount-checked first, which posts the primary event when it is unmounted. It is
     * then matched by root path against the mounted volumes from getVolumes and cached. If nothing
     * matches, null is returned and the search repeats on the next call.
     */
    public StorageVolume getPrimaryVolume( boolean cleanUninstallActive ){
        String primaryVolPath = App.getInstance().getDefaultPreferences().getString( "prefP4PStoragePrimaryStoragePath", null );
       if( primaryVolPath == null ){
           return getDefaultVolume( cleanUninstallActive );
        }
        File manualPrimaryStorageRoot = new File( primaryVolPath );

        if(cleanUninstallActive && isPrimaryStorageUnmounted( manualPrimaryStorageRoot )){
            return null;
        }
        // Once cached, the saved path is not compared again. This is why setPrimaryVolume updates
        // the field and the preference together.
        if( primaryVolume == null ) {
            StorageVolume[] sqs = getVolumes( cleanUninstallActive );
            for( int i = 0 ; i < sqs.length ; i++ ){
                StorageVolume sq = sqs[i];
                // Unmounted volumes are skipped, so a saved path on a removed card is never
                // matched here.
                if( sq != null && sq.isMounted() ){
                    if( sq.getRootDir().equals( manualPrimaryStorageRoot ) ){
                        primaryVolume = sq;
                        break;
                    }
                }
            }
        }

        return primaryVolume;
    }


    /**
     * Needs all three arguments to be non-null, otherwise it does nothing. It creates a new task
     * each time; initMigration registers the lifecycle callbacks and shows the mode dialog. No
     * data is touched until the user picks a mode.
     */
    public void startMigration( final Activity activity, final StorageVolume oldStorage, final StorageVolume newStorage){
        if( activity != null && oldStorage != null && newStorage != null ){
            migration = new PrimaryStorageMigration(  );
            migration.initMigration( activity,oldStorage,newStorage );
        }
    }


    /**
     * Only a volume that is mounted, readable and writable is accepted. The root path is saved
     * with commit, which writes synchronously, so a fresh start finds it. doInBackground calls
     * this both to switch to the new volume and to return to the old one after a failed or
     * cancelled move.
     */
    public boolean setPrimaryVolume( StorageVolume sv ){
        if( sv != null && sv.isMounted() && sv.isWritable()){
            primaryVolume = sv;
            String primaryVolRootPath = sv.getRootDir().getPath();
            App.getInstance().getDefaultPreferences().edit()
                    .putString( "prefP4PStoragePrimaryStoragePath",primaryVolRootPath )
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * The options view lists getVolumes(false), so building the chooser posts no unmount events.
     * Apply passes the volume that was active when the dialog opened, and the one the user
     * selected, to startMigration. Cancel re-runs the readiness check only for its side effect:
     * unmount events are posted again, so the blocking dialog can come back.
     */
    public void showStorageChooser(final Activity activity ) {
        AlertDialog.Builder b = new AlertDialog.Builder( activity , StyleResourceIds.AppTheme_Dialog);
        final StorageOptionsDialog storageOptionsDialog = new StorageOptionsDialog( activity );
        b.setView( storageOptionsDialog.getView()  );
        b.setNegativeButton( StringResources.p4pstorageChooseOptionScreenCancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                isPrimaryStorageReady();
            }
        });
        b.setPositiveButton( StringResources.p4pstorageChooseOptionScreenApply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                StorageVolume mOldVolume = storageOptionsDialog.activeVolume;
                StorageVolume mNewVolume = storageOptionsDialog.selectedVolume;
                startMigration( activity,mOldVolume,mNewVolume );
            }
        });
        b.setTitle( StringResources.p4pstorageChooseOptionScreenTitle );
        AlertDialog d = b.create();
        // This must run before show, because onShow fetches the positive button from the attached
        // dialog and disables it.
        storageOptionsDialog.attachDialog( d );
        storageOptionsDialog.populateVolumes( getVolumes( false ) );
        d.show();
    }


    /**
     * An inner class so that isCurrent and resolveCacheDir can reach the manager's volume lookups.
     * Identity rests only on rootDir: equals and hashCode both use it alone. Two volumes with the
     * same path are therefore interchangeable, and a volume with a null root equals no other
     * instance.
     */
    public class StorageVolume{

        File rootDir;
        String label;
        File cacheDir;

        protected StorageVolume( File root, String label ){
            rootDir = root;
            this.label = label;
        }

        public long getFreeBytes(){
           return StorageManager.getAvailableBytes( rootDir );
        }

        public File getCacheDir() {
            return cacheDir;
        }

        public String getLabel() {
            return label;
        }

        public File getRootDir() {
            return rootDir;
        }

        public long getTotalBytes(){
            return StorageManager.getTotalBytes( rootDir );
        }

        @Override
        public boolean equals(Object o) {
            if( this == o ) return true;
            // An exact class match is required, so an object of a subclass never equals a plain
            // StorageVolume.
            if( o == null || StorageVolume.class != o.getClass() ) return false;
            StorageVolume that = (StorageVolume) o;
            if( rootDir != null && that.rootDir != null && rootDir.equals( that.rootDir) ) return true;
            return false;
        }

        /**
         * A null root counts as not writable. Otherwise the root directory itself must be both
         * readable and writable.
         */
        public boolean isWritable() {
            if( rootDir == null ){
                return false;
            }
           return rootDir.canRead() && rootDir.canWrite();
        }

        /**
         * Mounted means the platform reports MEDIA_MOUNTED for the root, so read-only media are
         * treated as not mounted.
         */
        public boolean isMounted(){
            if( rootDir == null ){
                return false;
            }
            return EnvironmentCompat.getStorageState( rootDir ).equals( Environment.MEDIA_MOUNTED );
        }

        /**
         * Uses the lookup without mount checks, so building the chooser list posts no unmount
         * events. A null primary makes the result false.
         */
        public boolean isCurrent() {
            StorageVolume volume = getPrimaryVolume( false );
            return this.equals( volume );
        }

        @Override
        public int hashCode() {
            if( rootDir ==  null ){
                return 0;
            }
            return rootDir.hashCode();
        }

        /**
         * On one device the app's files and cache dirs share a parent folder. For example,
         * .../Android/data/<package>/files and .../Android/data/<package>/cache both have
         * .../Android/data/<package> as their parent. The first cache dir with the same parent as
         * this root is taken. When nothing matches, cacheDir stays as it was.
         */
        public void resolveCacheDir(File[] externalCacheDirs) {
            File targetParent = rootDir == null ? null : rootDir.getParentFile();
            if( targetParent == null ){
                cacheDir = getDefaultVolume( false ).getCacheDir();
                return;
            }
            for ( int i = 0; i < externalCacheDirs.length ; i++  ){
                File extCache = externalCacheDirs[i];
                if (extCache != null && extCache.getParentFile() != null && extCache.getParentFile().equals( targetParent ) ){
                    cacheDir = extCache;
                    break;
                }
            }
        }
    }

    /**
     * Progress UI for a migration. Back presses and outside touches cannot close it. When it is
     * cancellable, the positive button cancels the file operation. positiveButton is filled only
     * in onShow, so setPositiveEnabled works only after the dialog has been shown. The dialog is
     * built eagerly in the constructor, using the task's current activity.
     */
    static class MigrationProgressDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

        protected AlertDialog dialog;
        protected String description;
        protected ProgressBar progressBar;
        protected TextView fileCountView;
        protected TextView descriptionView;
        protected boolean cancellable;
        protected PrimaryStorageMigration migrationTask;
        protected Button positiveButton;

        protected MigrationProgressDialog( PrimaryStorageMigration migrationTask,String description, boolean cancellable ){
            super();
            this.migrationTask = migrationTask;
            this.description = description;
            this.cancellable=cancellable;
            buildDialog();
        }

        /**
         * Dismisses only a dialog that is showing, so it can be called again, for example from
         * onActivityStopped and later when the migration ends.
         */
        public void dismiss() {
            if( dialog != null && dialog.isShowing() ){
                dialog.dismiss();
            }
        }
        public void hideProgressBar() {
            progressBar.setVisibility( View.GONE );
        }

        protected void buildDialog() {
            // Inflating against a throwaway FrameLayout with attachToRoot false gives the root
            // view layout params without adding it to any parent.
            View view = LayoutInflater.from( migrationTask.getActivity() ).inflate( LayoutResourceIds.p4pstorage_migration_progress_dialog,new FrameLayout( migrationTask.getActivity() ),false );
            descriptionView = view.findViewById( ViewIds.p4pstorageMigrationDialogDescription );
            descriptionView.setText( description );
            progressBar = view.findViewById( ViewIds.p4pstorageMigrationDialogProgress );
            fileCountView = view.findViewById( ViewIds.p4pstorageMigrationDialogFiles );
            AlertDialog.Builder b = new AlertDialog.Builder( migrationTask.getActivity(), StyleResourceIds.AppTheme_Dialog );
            b.setView( view );
            b.setTitle( StringResources.p4pstorageMigrationScreenTitle );
            b.setCancelable( false );
            if( cancellable ) {
                b.setPositiveButton( StringResources.p4pstorageMigrationCancelOpt,this );
            }
            b.setOnDismissListener( this );
            dialog = b.create();
            dialog.setOnShowListener( this );
            dialog.setCanceledOnTouchOutside( false );
        }

        public void setPositiveEnabled( boolean enabled ){
            positiveButton.setEnabled( enabled );
        }

        /**
         * The string resource is formatted with the current and total counts, for example 12 and
         * 40.
         */
        public void setFileCountText( int current,int total ){
            fileCountView.setText( fileCountView.getContext().getString( StringResources.p4pstorageMigrationProgressFile,current,total ) );
        }

        public void setDescription( String message ){
            descriptionView.setText( message );
        }

        /**
         * Setting max on every call lets one bar switch between scales. uiEvent passes kilobytes
         * for copy and delete but file counts for revert. For example, 5 MiB of 20 MiB copied
         * arrives as 5120 of 20480.
         */
        public void setProgress(int current, int total ){
            progressBar.setMax( total );
            progressBar.setProgress( current );
            progressBar.setIndeterminate( false );
            if( progressBar.getVisibility() != View.VISIBLE ){
                progressBar.setVisibility( View.VISIBLE );
            }
        }

        /**
         * Called on every progress event, so it only shows the dialog when it is hidden. It
         * rebuilds when no dialog exists.
         */
        public void showDialog() {
            if( dialog != null ) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }else {
                buildDialog();
                dialog.show();
            }
        }

        public void showIndeterminate() {
            progressBar.setIndeterminate( true );
            if( progressBar.getVisibility() != View.VISIBLE ){
                progressBar.setVisibility( View.VISIBLE );
            }
        }

        /**
         * The positive button is the cancel option and cancels the whole file operation. No
         * neutral button is set, so that case has no effect.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i){
                case DialogInterface.BUTTON_POSITIVE:
                    migrationTask.cancelAllChanges();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            positiveButton = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
        }
    }

    /**
     * Background task typed as mode in, Integer progress, result out. initMigration registers
     * activity callbacks and asks for a mode. proceedWithMigration stops the PDF service and zip
     * downloads and runs the task on the zip download executor. doInBackground switches the
     * primary volume and runs the file operation, and onPostExecute unregisters and shows the
     * outcome. File progress arrives as events handled in uiEvent, while the lifecycle callbacks
     * move the dialogs to whichever activity resumes.
     */
    public static class PrimaryStorageMigration extends P4PAsyncTask<MigrationMode,Integer,MigrationResult> implements EventListener, Application.ActivityLifecycleCallbacks {

        /**
         * HIDE_PROGRESS and INDETERMINATE_PROGRESS are sentinel first arguments for
         * publishProgress. Any other value is a position followed by a max, so a real position of
         * 0 would be shown as indeterminate.
         */
        public final static int HIDE_PROGRESS=-1;
        public final static int INDETERMINATE_PROGRESS=0;
        public final static int MAX_PROGRESS=10000;
        /**
         * 10 MiB, which is 10,485,760 bytes, must remain free on the target: a move goes ahead
         * only if free bytes minus this margin is at least the data size.
         */
        private static final long TARGET_STORAGE_SIZE_MARGIN=1024*1024*10;


        /**
         * A weak reference, so the task never keeps a finished activity alive. It is replaced on
         * each resume and cleared when that activity stops.
         */
        private WeakReference<Activity> mActivity;
        /**
         * Latest progress snapshot. A resume replays its data into a fresh snapshot.
         */
        protected FileOperation.Progress mFOP;
        protected FileOperation mFileOp;
        protected StorageVolume mNew;
        protected StorageVolume mOld;
        protected MigrationProgressDialog mProgressDialog;
        protected long mMigrationDataSize=0;
        protected int mMigrationFilesCount=0;
        /**
         * Set in onPostExecute. uiEvent reads it to drop events that arrive late; volatile makes
         * the write visible whichever thread delivers those events.
         */
        protected volatile MigrationResult mMigrationStatus=null;
        private long mLastProgressUpdate=0;

        /**
         * Sentinel values are always published. Positions are throttled to one per 50 ms measured
         * from the last publish, and the rest are dropped. For example, after a publish at 1000
         * ms, an update at 1030 is dropped and one at 1051 goes out.
         */
        private void updateProgress(  int cur,int max ){
            if( cur==INDETERMINATE_PROGRESS || cur == HIDE_PROGRESS ){
                publishProgress( cur );
            }else {
                final long now=System.currentTimeMillis();
                if( now - mLastProgressUpdate > 50 ){
                    publishProgress( cur,max );
                    mLastProgressUpdate=now;
                }
            }
        }

        /**
         * Marshals to the UI thread because the background worker calls it. It does nothing when
         * no activity is attached.
         */
        private void updateProgressMessage( final String msg ){
            Activity a = getActivity();
            if( a == null ){
                return;
            }
            a.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setDescription( msg );
                }
            } );
        }

        /**
         * All exceptions are ignored here, including the one raised when no file operation has
         * been created yet.
         */
        public synchronized void cancelAllChanges(){
            try {
                mFileOp.cancel( true );
            } catch (Throwable ignored) {
            }
        }

        /**
         * Returns null once the host activity has stopped, and stays null until another activity
         * resumes.
         */
        protected Activity getActivity(){
            return mActivity.get();
        }

        protected String getFormattedMsg( final int id ){
            return getFormattedMsg( App.getInstance().getString( id ) );
        }

        /**
         * The volumes and the activity are stored before the callbacks are registered and the mode
         * dialog is posted, because both read them.
         */
        protected void initMigration( Activity activity,StorageVolume oldStorage,StorageVolume newStorage ){
           mOld = oldStorage;
           mNew = newStorage;
           mActivity = new WeakReference<Activity>( activity );
           App.getInstance().registerActivityLifecycleCallbacks( this );
           p4pStorageOnInitPrimaryStorageMigration( mOld,mNew );
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        /**
         * The resumed activity becomes the host. A pending snapshot is cleared first, so uiEvent
         * builds a fresh one from its stored data and shows the progress dialog again for this
         * activity.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            mActivity = new WeakReference<Activity>( activity );
            if( mFOP != null ){
                Object[] o = mFOP.data;
                mFOP = null;
                uiEvent( "eventFileCopyStatuUpdate",o );
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        /**
         * Acts only when the stopped activity is the current host. Clearing the reference makes
         * later UI calls skip, and uiEvent then consumes progress events without touching any
         * views.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            if( activity == mActivity.get() ){
                if( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                }
                mActivity.clear();
            }
        }

        /**
         * May be called off the main thread, so the mode dialog is posted to the main looper and
         * reads getActivity only when it runs. Move, delete or leave is offered only when the old
         * volume is still mounted; otherwise the migration goes straight ahead as leave-untouched.
         */
        public void p4pStorageOnInitPrimaryStorageMigration( final StorageVolume mOld, final StorageVolume newVolume){
            if( mOld != null && mOld.isMounted() ) {
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder b = new AlertDialog.Builder( getActivity(), StyleResourceIds.AppTheme_Dialog );
                        b.setTitle( App.getInstance().getString(StringResources.p4pstorageChooseMigrationMode ) );
                        // The description is formatted with the old and new labels first, and then
                        // parsed as HTML.
                        b.setMessage(Html.fromHtml( String.format( App.getInstance().getString( StringResources.p4pstorageChooseMigrationModeDescription ), mOld.getLabel(),newVolume.getLabel() ) ) );
                        b.setPositiveButton( getActivity().getString( StringResources.p4pstorageMigrationMoveDataOpt ),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        proceedWithMigration( MigrationMode.MOVE_OLD_TO_NEW );
                                        dialogInterface.dismiss();
                                    }
                                } );
                        b.setNegativeButton( getActivity().getString( StringResources.p4pstorageMigrationDeleteDataOpt ),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        proceedWithMigration( MigrationMode.DELETE_OLD );
                                        dialogInterface.dismiss();
                                    }
                                } );
                        b.setNeutralButton( getActivity().getString( StringResources.p4pstorageMigrationLeaveDataOpt ),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        proceedWithMigration( MigrationMode.LEAVE_OLD_UNTOUCHED );
                                        dialogInterface.dismiss();
                                    }
                                } );
                        AlertDialog d = b.create();
                        d.show();
                    }
                } );
            }else {
                proceedWithMigration( MigrationMode.LEAVE_OLD_UNTOUCHED );
            }
        }

        /**
         * Without an activity it returns before doing anything, so neither the result dialog nor
         * the init-done event happens. Otherwise it dismisses the progress dialog and picks a
         * success, cancelled or failed title by result. The message is formatted with the labels,
         * data size and file count.
         */
        public void p4pStorageOnPrimaryStorageMigrationDone( StorageVolume mOld, StorageVolume mNew,  final MigrationResult result) {
            Activity a = getActivity();
            if( a == null ){
                return;
            }
            a.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if( mProgressDialog != null ){
                        mProgressDialog.dismiss();
                    }
                    AlertDialog.Builder b = new AlertDialog.Builder( getActivity(),StyleResourceIds.AppTheme_Dialog );
                    b.setCancelable( false );
                    switch (result){
                        case MOVE_OK:
                            b.setTitle( StringResources.p4pstorageSuccessDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationMOVE_OK ) );
                            break;
                        case DELETE_OK:
                            b.setTitle( StringResources.p4pstorageSuccessDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationDELETE_OK ) );
                            break;
                        case LEAVE_OK:
                            b.setTitle( StringResources.p4pstorageSuccessDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationLEAVE_OK ) );
                            break;
                        case CANCELED_CLEAN:
                            b.setTitle( StringResources.p4pstorageCanceledDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationCANCELED_CLEAN ) );
                            break;
                        case CANCELED_DIRTY:
                            b.setTitle( StringResources.p4pstorageCanceledDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationCANCELED_DIRTY ) );
                            break;
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            b.setTitle( StringResources.p4pstorageMigrationFailedDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED ) );
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            b.setTitle( StringResources.p4pstorageMigrationFailedDialogTitle );
                            b.setMessage( getFormattedMsg( StringResources.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET ) );
                            break;
                    }
                    b.setPositiveButton( "Ok",null );
                    Dialog d = b.create();
                    d.setCanceledOnTouchOutside( false );
                    d.show();
                }
            } );
            // Posts the app's init-done event with the current init state, for every result that
            // reaches this point.
            EventPoster.post( "evAppInitDone", App.getInstance().getInitState() );
        }

        /**
         * Runs on the worker thread. Leave returns at once. Move copies the downloads dir from the
         * old root to the new one, and delete removes the old downloads dir. The task registers
         * for file status events before calculate, so the calculating phase already reaches
         * uiEvent.
         */
        public MigrationResult p4pStorageRunPrimaryStorageDataMigration( StorageVolume oldStore,final StorageVolume newStore, MigrationMode mode) {
            if( mode == MigrationMode.LEAVE_OLD_UNTOUCHED ){
                return MigrationResult.LEAVE_OK;
            }
            updateProgress( INDETERMINATE_PROGRESS,0 );
            updateProgressMessage( getFormattedMsg( StringResources.p4pstorageMigrationStepPrepare ) );
            if( mode == MigrationMode.MOVE_OLD_TO_NEW ){
                File oldRoot = App.getInstance().getFileStoragePolicy().getDownloadsDir( oldStore.getRootDir() );
                File newRoot = App.getInstance().getFileStoragePolicy().getDownloadsDir( newStore.getRootDir() );
                // The target downloads dir is created up front so the copy has a destination.
                newRoot.mkdirs();
                mFileOp = FileOperation.createCopy( oldRoot,newRoot );
                EventPoster.register( "eventFileCopyStatuUpdate",this);
                // Free space is read before calculate. For example, 2 GiB free minus the margin
                // leaves 2,136,997,888 bytes, so 1.5 GB of data fits but 2.2 GB gives low space.
                long targetVolFreeBytesWithMargin = this.mNew.getFreeBytes() - TARGET_STORAGE_SIZE_MARGIN;

                boolean result = this.mFileOp.calculate();
                mMigrationDataSize = mFileOp.getTotalSize();
                mMigrationFilesCount =  mFileOp.getFileCount();

                // A cancelled calculation maps to clean or dirty by its state. Any other failed
                // calculation fails the space check below and is reported as low space.
                if( !result && mFileOp.isCanceled() ){
                    if( mFileOp.getState() ==  FileOperation.State.CANCELED ){
                        return MigrationResult.CANCELED_CLEAN;
                    }else if( mFileOp.getState() == FileOperation.State.CANCELED_DIRTY ){
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                // copy only if the target keeps a free margin after the move
                if(  result && targetVolFreeBytesWithMargin >= mFileOp.getTotalSize() ){
                    //move
                    mFileOp.execute( false );
                    // When the operation is not done and its state is neither cancel state,
                    // control falls through to the low-space result after this block.
                    boolean isDone = mFileOp.isDone();
                    if( isDone ){
                        return MigrationResult.MOVE_OK;
                    }else {
                        if( mFileOp.getState() ==  FileOperation.State.CANCELED ){
                            return MigrationResult.CANCELED_CLEAN;
                        }else if( mFileOp.getState() == FileOperation.State.CANCELED_DIRTY ){
                            return MigrationResult.CANCELED_DIRTY;
                        }
                    }
                }else {
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                }
                return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
            }else if( mode == MigrationMode.DELETE_OLD ){
                File oldRoot = App.getInstance().getFileStoragePolicy().getDownloadsDir( oldStore.getRootDir() );
                // For delete, the sizes are recorded after the cancel check and before execute, so
                // the result messages carry the size and count.
                mFileOp = FileOperation.createDelete( oldRoot );
                EventPoster.register( "eventFileCopyStatuUpdate",this);
                boolean result = mFileOp.calculate();
                if( !result && mFileOp.isCanceled() ){
                    if( mFileOp.getState() ==  FileOperation.State.CANCELED ){
                        return MigrationResult.CANCELED_CLEAN;
                    }else if( mFileOp.getState() == FileOperation.State.CANCELED_DIRTY ){
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
                mMigrationDataSize = mFileOp.getTotalSize();
                mMigrationFilesCount =  mFileOp.getFileCount();
                mFileOp.execute(  true );
                boolean isDone = mFileOp.isDone();
                // When the operation is not done and its state is neither cancel state, control
                // reaches the final leave result.
                if( isDone ){
                    return MigrationResult.DELETE_OK;
                }else {
                    if( mFileOp.getState() ==  FileOperation.State.CANCELED ){
                        return MigrationResult.CANCELED_CLEAN;
                    }else if( mFileOp.getState() == FileOperation.State.CANCELED_DIRTY ){
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }
            }
            return MigrationResult.LEAVE_OK;
        }

        /**
         * Move and delete get a cancellable progress dialog, while leave gets none. Every mode
         * then stops the PDF service, cancels zip downloads and posts the will-change event before
         * the task runs on the zip download executor.
         */
        protected void proceedWithMigration( MigrationMode mode ) {
            switch (mode){
                case MOVE_OLD_TO_NEW:
                     setupProgressDialog( getFormattedMsg( StringResources.p4pstorageMigrationStepPrepare ),true );
                     break;
                case LEAVE_OLD_UNTOUCHED:
                    break;
                case DELETE_OLD:
                    setupProgressDialog( getFormattedMsg( StringResources.p4pstorageMigrationStepPrepare ),true );
                    break;
            }
            PdfPPDService.stop( App.getInstance() );
            ZipDownloadManager.getInstance().cancelAll();
            EventPoster.post( "evP4PStoragePrimaryStorageWillChange",this );
            executeOnZipDownloadExecutor(mode );
        }

        /**
         * Builds a new dialog on the UI thread each time it is called. Revert calls it with
         * cancellable false to switch to a dialog without the cancel button.
         */
        protected void setupProgressDialog( final String description, final boolean cancellable ) {
            Activity a = getActivity();
            if( a == null ){
                return;
            }
            a.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = new MigrationProgressDialog( PrimaryStorageMigration.this,description,cancellable );
                    mProgressDialog.showDialog();
                }
            } );
        }

        /**
         * Handles file status events. Events after a result are ignored and false is returned.
         * Without a host the event is consumed but the snapshot is not updated. The first event
         * creates the snapshot, and update then reports whether the data is usable. Calculating
         * shows an indeterminate bar, copy and delete show bytes in KiB, and revert counts the
         * files remaining.
         */
        @Override
        public boolean uiEvent(String key, Object eventData) {
            final boolean isStorageMigProgessUpdate = key.equals( "eventFileCopyStatuUpdate" );
            if( isStorageMigProgessUpdate ) {
                if( mMigrationStatus != null ){
                    return false;
                }
                if( mActivity.get() == null ){
                    return true;
                }
                if( mFOP == null ) {
                    mFOP = new FileOperation.Progress( (Object[]) eventData );
                }
                boolean valid = mFOP.update( (Object[]) eventData );
                if (valid) {
                    switch (mFOP.phase) {
                        case CALCULATING:
                            mProgressDialog.showDialog();
                            if( mFOP.phaseChanged ){
                                mProgressDialog.showIndeterminate();
                            }
                            mProgressDialog.setFileCountText( mFOP.processedFiles,mFOP.totalFiles );
                            return true;
                        case COPY:
                            mProgressDialog.showDialog();
                            if( mFOP.phaseChanged ) {
                                updateProgressMessage( getFormattedMsg( StringResources.p4pstorageMigrationStepCopyingFiles ) ) ;
                            }
                            mProgressDialog.setFileCountText( mFOP.processedFiles,mFOP.totalFiles );
                            // Shifting by 10 turns bytes into KiB so the values fit an int. For
                            // example, 3 GiB is 3,221,225,472 bytes, which exceeds the int range,
                            // but only 3,145,728 KiB.
                            mProgressDialog.setProgress( (int) (mFOP.processedBytes >> 10) , (int) (mFOP.totalBytes >> 10) );
                            return true;
                        case DELETE:
                            mProgressDialog.showDialog();
                            if( mFOP.phaseChanged ) {
                                updateProgressMessage( getFormattedMsg( StringResources.p4pstorageMigrationStepDelete ) );
                                // The cancel button stays enabled in the delete phase only when
                                // the operation itself is a delete. For any other operation type
                                // it is disabled once this phase begins.
                                mProgressDialog.setPositiveEnabled(  mFOP.operation.getType() ==  FileOperation.Type.DELETE );
                            }
                            mProgressDialog.setFileCountText( mFOP.processedFiles,mFOP.totalFiles );
                            mProgressDialog.setProgress( (int) (mFOP.processedBytes >> 10) , (int) (mFOP.totalBytes >> 10) );
                            return true;
                        case REVERT:
                            if (mFOP.phaseChanged) {
                                setupProgressDialog( getFormattedMsg( StringResources.p4pstorageMigrationStepCopyingFiles ),false );
                            }
                            // Shows remaining files rather than processed ones. For example, 30 of
                            // 40 processed appears as 10 of 40, in both the text and the bar.
                            mProgressDialog.setFileCountText( mFOP.totalFiles - mFOP.processedFiles,mFOP.totalFiles );
                            mProgressDialog.setProgress( mFOP.totalFiles - mFOP.processedFiles,mFOP.totalFiles );
                            return true;
                    }
                }
            }
            return false;
        }

        /**
         * Switches the primary volume before touching any files, so a new volume that cannot be
         * set returns a result with no data changed. On success the zip download manager is
         * re-initialised on the new downloads dir and the changed event is posted. On low space or
         * cancel the old volume is set as primary again.
         */
        @Override
        protected final MigrationResult doInBackground(final MigrationMode... params) {
            MigrationResult result = null;
            StorageManager im = StorageManager.getInstance();
            MigrationMode mode = params[0];
            boolean opened = im.setPrimaryVolume( mNew );
            if( opened ){
                result = p4pStorageRunPrimaryStorageDataMigration( mOld,mNew,mode );
            } else {
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }
            switch (result){
                case MOVE_OK:
                case DELETE_OK:
                case LEAVE_OK:
                    ZipDownloadManager.init( App.getInstance().getApplicationContext(), App.getInstance().getFileStoragePolicy().getDownloadsDir(mNew.getRootDir()) );
                    EventPoster.post( "evP4PStoragePrimaryStorageChanged",mNew );
                    break;
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                    im.setPrimaryVolume( mOld );
                    break;
                case CANCELED_CLEAN:
                    im.setPrimaryVolume( mOld );
                    break;
                case CANCELED_DIRTY:
                    im.setPrimaryVolume( mOld );
                    break;
            }
            return result;
        }

        /**
         * The resource strings receive, in this order, the old label, the new label, the formatted
         * data size and the file count.
         */
        protected String getFormattedMsg(final String s) {
            return String.format( s,mOld.getLabel(), mNew.getLabel(), LicenceTextLoader.formatFileSize(mMigrationDataSize ),mMigrationFilesCount );
        }

        /**
         * Unregisters first so later lifecycle events no longer touch the finished task. The
         * status is set before the done dialog so that late progress events are dropped.
         */
        @Override
        protected void onPostExecute(final MigrationResult result) {
            App.getInstance().unregisterActivityLifecycleCallbacks( this );
            mMigrationStatus = result;
            p4pStorageOnPrimaryStorageMigrationDone( mOld,mNew,result );
        }

        /**
         * A first value of -1 hides the bar, 0 makes it indeterminate, and any other value is a
         * position with its max in the second slot. Errors, such as there being no progress dialog
         * yet, are swallowed.
         */
        @Override
        protected void onProgressUpdate(final Integer ... params) {
            int pos = params[0];
            try {
                if (pos == HIDE_PROGRESS) {
                    mProgressDialog.hideProgressBar();
                } else if (pos == INDETERMINATE_PROGRESS) {
                    mProgressDialog.showIndeterminate();
                } else {
                    int max = params[1];
                    mProgressDialog.setProgress( pos, max );
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Outcomes of doInBackground. The three OK values re-initialise downloads on the new volume.
     * Low space and both cancel values restore the old volume. NEW_STORAGE_COULD_NOT_BE_SELECTED
     * is returned before any data is touched.
     */
    enum MigrationResult{
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY
    }

    /**
     * Chosen in the mode dialog. Leave is also used directly when the old volume is not mounted.
     */
    enum MigrationMode {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }

    /**
     * Content of the chooser. activeVolume is the primary volume at the time the dialog opens, and
     * selectedVolume follows the checked radio button. Apply is enabled only when the two differ.
     */
    public class StorageOptionsDialog implements DialogInterface.OnShowListener,RadioGroup.OnCheckedChangeListener {

        protected View rootView;
        protected RadioGroup radioGroup;
        protected StorageVolume selectedVolume;
        protected StorageVolume activeVolume;
        protected AlertDialog dialog;
        protected Button applyButton;
        protected Context context;

        public StorageOptionsDialog(  Context context ) {
          super();
          this.context = context;
          // The tag lets code that only holds the view get back to this object.
          rootView = LayoutInflater.from( context ).inflate( LayoutResourceIds.p4pstorage_manager_options_dialog, new FrameLayout( context ),false );
          rootView.setTag( this );
          radioGroup = rootView.findViewById( ViewIds.p4pstorageDialogRadioGroup );
          activeVolume = getPrimaryVolume( false );
          selectedVolume = activeVolume;
        }

        public View getView(){
            return rootView;
        }

        protected void attachDialog( AlertDialog dialog ){
            this.dialog = dialog;
            dialog.setOnShowListener( this );
        }

        /**
         * Adds one radio button per volume, labelled for example "<label> ( <total> total / <free>
         * free ) - ACTIVE", or "<label> ( NOT MOUNTED )" with the button disabled. The current
         * volume is checked before the listener is attached, so that initial check does not enable
         * apply.
         */
        public void populateVolumes(StorageVolume[] volumes) {
            StringBuilder b = new StringBuilder();
            for( int i = 0 ; i < volumes.length ; i++ ){
                StorageVolume volume = volumes[i];
                // Clears the builder so each label starts empty.
                b.setLength( 0 );
                b.trimToSize(  );
                b.append( volume.getLabel() );
                RadioButton radioButton = new AppCompatRadioButton( context );
                if( volume.isMounted() && volume.isWritable() ){
                    b.append( " ( " )
                            .append( LicenceTextLoader.formatFileSize( volume.getTotalBytes() ) )
                            .append( " total / " )
                            .append( LicenceTextLoader.formatFileSize( volume.getFreeBytes() ) )
                            .append( " free )" );
                    // ACTIVE compares against the volume saved at construction, while the checked
                    // state comes from isCurrent, which looks up the primary volume again.
                    if( volume.equals( activeVolume ) ){
                        b.append( " - ACTIVE" );
                    }
                    radioButton.setEnabled( true );
                }else {
                    b.append( " ( NOT MOUNTED )" );
                    radioButton.setEnabled( false );
                }
                radioButton.setTag( volume );
                radioButton.setText( b.toString() );
                radioGroup.addView( radioButton );
                if( volume.isCurrent() ){
                    radioButton.setChecked( true );
                }
            }
            radioGroup.setOnCheckedChangeListener( this );
        }

        /**
         * Reads the checked button's tag to find the selected volume. Apply is enabled whenever
         * the selection differs from the active volume, and also when there is no active volume.
         */
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            for( int k = 0 ; k < radioGroup.getChildCount() ; k++ ){
                RadioButton b = (RadioButton) radioGroup.getChildAt( k );
                if( b.isChecked() ){
                    selectedVolume = (StorageVolume) b.getTag();
                }
            }
            if( activeVolume != null && activeVolume.equals(  selectedVolume) ){
                applyButton.setEnabled( false );
            }else {
                applyButton.setEnabled( true );
            }
        }

        /**
         * Apply stays disabled until the user checks a volume other than the active one.
         */
        @Override
        public void onShow(DialogInterface dialogInterface) {
            applyButton = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
            applyButton.setEnabled( false );
        }
    }

    /**
     * Listener for one activity. Between onStart and onStop it answers unmount events with
     * blocking dialogs. Texts set through the setters replace the string resources. onStop does
     * not unregister it; it only clears mStarted, which makes uiEvent ignore events.
     */
    public static class StorageStateListener implements EventListener {

        protected WeakReference<Activity> mActivity;
        protected String mCustomCloseBtnText;
        protected String mCustomChangeStorageText;
        protected String mCustomPrimaryMsgText;
        protected String mCustomMainMsgText;
        protected boolean mStarted=false;

        protected StorageStateListener( Activity activity ){
            mActivity = new WeakReference<Activity>( activity );
        }

        /**
         * Registers before the readiness check, so events posted by that check already reach this
         * listener. When storage is ready and the zip manager is still the stub, it initialises
         * the manager for the primary volume and posts init-done, then dismisses any leftover
         * unmounted dialog. When storage is not ready, it initialises with null storage and still
         * posts init-done if a session exists.
         */
        public void onStart(){
            mStarted = true;
            EventPoster.register( "evP4PStorageMainStorageUnmounted", this );
            EventPoster.register( "evP4PStoragePrimaryStorageUnmounted",this );
            boolean primaryStorageReady = isPrimaryStorageReady();
            if( primaryStorageReady ) {
                if( ZipDownloadManager.getInstance() instanceof StubDownloadManager ){
                    StorageVolume sq = StorageManager.getInstance().getPrimaryVolume( true );
                    ZipDownloadManager.initForStorage( App.getInstance().getApplicationContext(), sq );
                    AppSession session = App.getInstance().getInitState();
                    if( session != null ) {
                        EventPoster.post( "evAppInitDone",session );
                    }
                }
                if( activeDialog != null ){
                    activeDialog.dismiss();
                }

            }else {
                ZipDownloadManager.initForStorage( App.getInstance().getApplicationContext(), null );
                AppSession session = App.getInstance().getInitState();
                if( session != null ) {
                    EventPoster.post( "evAppInitDone",session );
                }
            }
        }

        public void onStop(){
            mStarted=false;
        }

        public void setmCustomChangeStorageText( String text ) {
            this.mCustomChangeStorageText = text;
        }

        public void setmCustomCloseBtnText( String text ) {
            this.mCustomCloseBtnText = text;
        }

        public void setmCustomMainMsgText( String text ) {
            this.mCustomMainMsgText = text;
        }

        public void setmCustomPrimaryMsgText( String text ) {
            this.mCustomPrimaryMsgText = text;
        }

        /**
         * The main-storage event shows a close-only dialog, since the change text is null. The
         * primary-storage event also offers changing storage. Returns false when the host is gone
         * or the listener is stopped.
         */
        @Override
        public boolean uiEvent(String key, Object eventData) {
            if( !mStarted ){
                return false;
            }
            if( key.equals( "evP4PStorageMainStorageUnmounted" ) ){
                Activity host = mActivity.get();
                if( host == null ){
                    return false;
                }
                showUnmountedDialog( host,
                        mCustomMainMsgText != null ? mCustomMainMsgText :host.getString( StringResources.p4pstorageMainStorageUnmountedCannotUseTheApp ),
                        mCustomCloseBtnText != null ? mCustomCloseBtnText :host.getString( StringResources.p4pstorageUnmountedCloseTheApp ),
                        null );
            } else if( key.equals( "evP4PStoragePrimaryStorageUnmounted" ) ){
                Activity host = mActivity.get();
                if( host == null ){
                    return false;
                }
                showUnmountedDialog( host,
                        mCustomPrimaryMsgText != null ? mCustomPrimaryMsgText : host.getString( StringResources.p4pstoragePrimaryStorageUnmountedCannotUseTheApp ),
                        mCustomCloseBtnText != null ? mCustomCloseBtnText : host.getString( StringResources.p4pstorageUnmountedCloseTheApp ),
                        mCustomChangeStorageText != null ? mCustomChangeStorageText : host.getString( StringResources.p4pstorageUnmountedChangeStorage ) );
            }
            return mStarted;
        }
    }

    /**
     * Keeps one unmounted dialog across the app through activeDialog. If the same activity already
     * shows it, nothing happens; a dialog from another activity is dismissed first. Close finishes
     * the activity. The change button appears only with a text and when storage change is enabled,
     * and it opens the chooser.
     */
    public static void showUnmountedDialog( final Activity activity, final String primaryMsg, final String closeText, final String changeText ){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if( activeDialog != null && activeDialog.isShowing() ){
                        if( activeDialog.getContext().equals( activity ) ){
                            return;
                        }else {
                            activeDialog.dismiss();
                        }
                    }
                }catch (Throwable t){}
                AlertDialog.Builder b=new AlertDialog.Builder( activity, StyleResourceIds.AppTheme_Dialog);
                b.setCancelable( false );
                b.setMessage( primaryMsg  );
                b.setPositiveButton( closeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                if( changeText!=null && App.getInstance().isStorageChangeEnabled() ){
                    b.setNeutralButton( changeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            StorageManager storageManager=StorageManager.getInstance();
                            storageManager.showStorageChooser( activity );
                        }
                    });
                }
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Clears the reference only if it still points at this dialog, so
                        // dismissing an older dialog never drops a newer one.
                        if( dialog == activeDialog ){
                            activeDialog = null;
                        }
                    }
                });
                AlertDialog alert = b.create();
                alert.setCanceledOnTouchOutside( false );
                alert.show();
                activeDialog = alert;
            }
        });

    }

    /**
     * Last unmounted dialog shown, shared by all activities. showUnmountedDialog sets it and its
     * dismiss listener clears it.
     */
    private static AlertDialog activeDialog = null;

}
