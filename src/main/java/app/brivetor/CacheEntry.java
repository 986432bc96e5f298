/*
 * Locates a cached file for an entry in the app's cache directory, naming it after the hash of the
 * tag. It treats the file as current only when the file's last-modified time equals the entry's
 * date cut to whole seconds. readContents returns the text only in that case and null otherwise.
 */
package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;
import com.obnomex.util.GmtDateFormat;
import com.obnomex.util.LicenceTextLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CacheEntry {

    public String tag;
    public Date date;
	public String name;

    private static final SimpleDateFormat timestampFormat = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public String readContents() {
    	return isCacheValid() ? LicenceTextLoader.readText(getCacheFile()) : null;
    }

    /**
     * Returns the cached timestamp, truncated to seconds
     * 
     * @return The timestamp of the cache entry in milliseconds, truncated to whole seconds.
     */
    protected long getTruncatedTime() {
        return (date.getTime() / 1000) * 1000;
    }

    public File getCacheDir() {
        return App.getInstance().getFileStoragePolicy().getCacheDir();
    }

    public File getCacheFile() {
        // The file name is the decimal hashCode, so entries with equal tags share one file; a null
        // tag gives the Objects.hash value 31.
        int tag=hashCode();
        return new File(getCacheDir(), tag + "");
    }

    
    public final boolean isCacheValid() {
        File f = getCacheFile();
        
        if (f == null)
            return false;
        
        boolean isFile = f.isFile();
        boolean isDir = f.isDirectory();

        if (!isFile && !isDir || !f.exists())
            return false;

        long thisTime = getTruncatedTime();

        long lastModTime = FileUtils.getLastModified(f);

        // Exact equality is required, so a file stamped even one second off the entry's date
        // counts as stale.
        return lastModTime == thisTime;
    }

    @Override
    public int hashCode(){
    	return Objects.hash(tag);
    }
}
