package com.obnomex.util;

import com.obnomex.events.EventPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves a folder tree (copy, then delete the source) or deletes one, on the calling thread, with
 * progress posted as EVENT. The event data is an Object[] read by Progress: {operation, phase,
 * totalBytes, processedBytes, totalFiles, processedFiles}. A cancelled copy removes what it copied
 * (REVERT phase); the state then says whether that left the disk clean.
 */
public class FileOperation {

    public static final String EVENT = "eventFileCopyStatuUpdate";
    private static final long EVENT_INTERVAL_MS = 100;

    public enum Type { COPY, DELETE }

    public enum State { NEW, CALCULATED, RUNNING, DONE, FAILED, CANCELED, CANCELED_DIRTY }

    public enum Phase { CALCULATING, COPY, DELETE, REVERT }

    /**
     * The last progress seen by a listener; update reads the next event's data.
     */
    public static class Progress {
        public Object[] data;
        public FileOperation operation;
        public Phase phase;
        public boolean phaseChanged;
        public long totalBytes;
        public long processedBytes;
        public int totalFiles;
        public int processedFiles;

        public Progress(Object[] data) {
            this.data = data;
        }

        /**
         * False for data that is not a progress record; phaseChanged tells whether the phase
         * differs from the previous update.
         */
        public boolean update(Object[] d) {
            if (d == null || d.length != 6 || !(d[0] instanceof FileOperation) || !(d[1] instanceof Phase)) {
                return false;
            }
            data = d;
            operation = (FileOperation) d[0];
            Phase p = (Phase) d[1];
            phaseChanged = p != phase;
            phase = p;
            totalBytes = (Long) d[2];
            processedBytes = (Long) d[3];
            totalFiles = (Integer) d[4];
            processedFiles = (Integer) d[5];
            return true;
        }
    }

    private final Type type;
    private final File source;
    private final File target;
    private final List<File> files = new ArrayList<>();
    private final List<File> written = new ArrayList<>();
    private volatile State state = State.NEW;
    private volatile boolean canceled;
    private volatile boolean revertOnCancel;
    private long totalBytes;
    private long processedBytes;
    private int processedFiles;
    private long lastEvent;

    private FileOperation(Type type, File source, File target) {
        this.type = type;
        this.source = source;
        this.target = target;
    }

    /**
     * Moves the content of from into to.
     */
    public static FileOperation createCopy(File from, File to) {
        return new FileOperation(Type.COPY, from, to);
    }

    public static FileOperation createDelete(File dir) {
        return new FileOperation(Type.DELETE, dir, null);
    }

    public Type getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isDone() {
        return state == State.DONE;
    }

    public long getTotalSize() {
        return totalBytes;
    }

    public int getFileCount() {
        return files.size();
    }

    /**
     * Stops a running calculate or execute; with revert, files already copied are removed again.
     */
    public void cancel(boolean revert) {
        revertOnCancel = revert;
        canceled = true;
    }

    /**
     * Lists the files and sums their sizes. False when cancelled meanwhile.
     */
    public boolean calculate() {
        files.clear();
        totalBytes = 0;
        post(Phase.CALCULATING, true);
        collect(source);
        if (canceled) {
            state = State.CANCELED;
            return false;
        }
        state = State.CALCULATED;
        post(Phase.CALCULATING, true);
        return true;
    }

    private void collect(File f) {
        if (canceled || f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    collect(c);
                }
            }
        } else {
            files.add(f);
            totalBytes += f.length();
            post(Phase.CALCULATING, false);
        }
    }

    /**
     * Runs the operation (calculating first if needed). With ignoreErrors a file that cannot be
     * copied or deleted is skipped; otherwise the operation stops there, and a copy is reverted.
     */
    public void execute(boolean ignoreErrors) {
        if (state == State.NEW && !calculate()) {
            return;
        }
        state = State.RUNNING;
        processedBytes = 0;
        processedFiles = 0;
        if (type == Type.COPY) {
            for (File f : files) {
                if (canceled) {
                    finishCanceled();
                    return;
                }
                if (!copy(f) && !ignoreErrors) {
                    revert();
                    state = State.FAILED;
                    return;
                }
                processedFiles++;
                post(Phase.COPY, false);
            }
            processedBytes = 0;
            processedFiles = 0;
        }
        for (File f : files) {
            if (canceled && type == Type.DELETE) {
                finishCanceled();
                return;
            }
            long length = f.length();
            if (!f.delete() && f.exists() && !ignoreErrors) {
                state = State.FAILED;
                return;
            }
            processedBytes += length;
            processedFiles++;
            post(Phase.DELETE, false);
        }
        FileUtils.deleteRecursive(source);
        state = State.DONE;
    }

    private boolean copy(File f) {
        File out = new File(target, source.toURI().relativize(f.toURI()).getPath());
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        byte[] buffer = new byte[64 * 1024];
        written.add(out);
        try (InputStream in = new FileInputStream(f); OutputStream os = new FileOutputStream(out)) {
            int count;
            while ((count = FileUtils.read(in, buffer)) >= 0) {
                os.write(buffer, 0, count);
                processedBytes += count;
                post(Phase.COPY, false);
                if (canceled) {
                    return true;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void finishCanceled() {
        if (type == Type.COPY && revertOnCancel) {
            state = revert() ? State.CANCELED : State.CANCELED_DIRTY;
        } else {
            state = processedFiles == 0 && written.isEmpty() ? State.CANCELED : State.CANCELED_DIRTY;
        }
    }

    /**
     * Removes the copied files; true when all are gone.
     */
    private boolean revert() {
        boolean clean = true;
        processedFiles = 0;
        post(Phase.REVERT, true);
        for (File f : written) {
            if (f.exists() && !f.delete()) {
                clean = false;
            }
            processedFiles++;
            post(Phase.REVERT, false);
        }
        written.clear();
        return clean;
    }

    private void post(Phase phase, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastEvent < EVENT_INTERVAL_MS) {
            return;
        }
        lastEvent = now;
        EventPoster.post(EVENT, new Object[]{this, phase, totalBytes, processedBytes, files.size(), processedFiles});
    }
}
