package com.obnomex.util;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers: encrypted streams, whole-second modification dates, unzip, download, size and
 * delete. An encrypted file is a random 16-byte IV followed by the AES/CBC/PKCS5 ciphertext; the
 * AES key is the key text's bytes brought to an AES length by CryptoUtil.normalizeKey.
 */
public class FileUtils {

    private static final String TRANSFORMATION = CryptoUtil.CIPHER_ALGORITHM + "/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * Writes encrypted with the given key; a null key writes plain.
     */
    public static OutputStream openOutputStream(File f, String key) throws IOException {
        if (key == null) {
            return new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
        }
        return openEncryptedOutputStream(f, key.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads what openOutputStream wrote with the same key.
     */
    public static InputStream openInputStream(File f, String key) throws IOException {
        if (key == null) {
            return new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
        }
        return openDecryptedInputStream(f, key.getBytes(StandardCharsets.US_ASCII));
    }

    public static OutputStream openEncryptedOutputStream(File f, String key) throws IOException {
        return openEncryptedOutputStream(f, key.getBytes(StandardCharsets.US_ASCII));
    }

    public static InputStream openEncryptedInputStream(File f, String key) throws IOException {
        return openDecryptedInputStream(f, key.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Replaces the file's content. Closing the stream writes the final block.
     */
    public static OutputStream openEncryptedOutputStream(File f, byte[] key) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
        try {
            out.write(iv);
        } catch (IOException e) {
            out.close();
            throw e;
        }
        return new CipherOutputStream(out, cipher);
    }

    /**
     * A file shorter than the IV throws EOFException; a wrong key fails while reading.
     */
    public static InputStream openDecryptedInputStream(File f, byte[] key) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
        try {
            byte[] iv = new byte[IV_LENGTH];
            new DataInputStream(in).readFully(iv);
            return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, key, iv));
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(CryptoUtil.normalizeKey(key), CryptoUtil.CIPHER_ALGORITHM),
                    new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Dates are kept in whole seconds, as the callers compare them with truncated times. Returns
     * false when the file is missing or the date cannot be set.
     */
    public static boolean setLastModified(File f, long time) {
        if (f == null || !f.exists()) {
            return false;
        }
        return f.setLastModified((time / 1000) * 1000);
    }

    /**
     * The modification time cut to whole seconds; 0 when the file does not exist.
     */
    public static long getLastModified(File f) {
        return (f.lastModified() / 1000) * 1000;
    }

    /**
     * Fills up to buffer.length bytes; -1 at the end of the stream.
     */
    public static int read(InputStream in, byte[] buffer) throws IOException {
        return in.read(buffer, 0, buffer.length);
    }

    /**
     * Unpacks every entry below targetDir, creating folders as needed, and deletes the archive
     * afterwards when deleteZip is set. Entries that would land outside targetDir are refused.
     */
    public static void unzip(File zip, File targetDir, boolean deleteZip) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        String root = targetDir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int count;
                    while ((count = read(in, buffer)) >= 0) {
                        os.write(buffer, 0, count);
                    }
                }
            }
        }
        if (deleteZip) {
            zip.delete();
        }
    }

    /**
     * Blocking download into target through the app's HTTP factory, with the app credentials and
     * common params when authenticated is set. Returns true for a 2xx answer written completely;
     * otherwise the target is removed and false returned.
     */
    public static boolean downloadFile(String url, File target, boolean authenticated) {
        HttpRequestFactory http = App.getInstance().getCacheStore();
        HttpRequestFactory.RequestBuilder builder = authenticated ? http.newAuthGet(url) : http.newGet(url);
        HttpRequestFactory.HttpResult result = builder
                .setResponseProcessor(new HttpRequestFactory.FileDownloadHandler(target)).execute3();
        boolean ok = result != null && result.isOk() && result.getCode() >= 200 && result.getCode() < 300;
        if (!ok) {
            target.delete();
        }
        return ok;
    }

    /**
     * Total size in bytes of all files below dir (or of dir itself when it is a file).
     */
    public static long getDirectorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with everything in it when recursive is set (a non-empty folder
     * is otherwise kept). Returns whether f is gone.
     */
    public static boolean delete(File f, boolean recursive) {
        if (f == null || !f.exists()) {
            return true;
        }
        if (recursive && f.isDirectory()) {
            deleteRecursive(f);
            return !f.exists();
        }
        return f.delete();
    }

    /**
     * Moves a file to target, replacing an existing target when replace is set. Returns whether
     * the file now stands at target.
     */
    public static boolean move(File from, File target, boolean replace) {
        if (target.exists()) {
            if (!replace) {
                return false;
            }
            delete(target, true);
        }
        return from.renameTo(target);
    }

    /**
     * Deletes dir and everything below it; returns the number of bytes freed.
     */
    public static long deleteRecursive(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        long freed = 0;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    freed += deleteRecursive(child);
                }
            }
            dir.delete();
        } else {
            long length = dir.length();
            if (dir.delete()) {
                freed += length;
            }
        }
        return freed;
    }
}
