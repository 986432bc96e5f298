/*
 * Holds one shared exception that is thrown when cached data has an older format version, as
 * PdfPlaces.readCache does.
 */
package app.brivetor;

public class OldCacheException extends com.obnomex.util.CipherWarmup {

    public static final Exception oldCacheException = new IllegalArgumentException("cached data in older version");
}
