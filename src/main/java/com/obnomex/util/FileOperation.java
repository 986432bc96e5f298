package com.obnomex.util;

import com.obnomex.events.EventPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A blocking move (createCopy: copy the tree, then delete the source) or delete of a directory
 * tree, run on a background thread. calculate() counts files and bytes first; execute() does the
 * work. Progress goes out as the event "eventFileCopyStatuUpdate" with an Object[] that
 * Progress reads: {operation, phase, totalFiles, totalBytes, processedFiles, processedBytes}.
 * cancel(true) stops the work and undoes a copy that has not reached its delete phase.
 */
public class FileOperation {

    public static final String EVENT = "eventFileCopyStatuUpdate";

    private static final long PUBLISH_INTERVAL_MS = 100;

    public enum Type {
        COPY,
        DELETE
    }

    public enum Phase {
        CALCULATING,
        COPY,
        DELETE,
        REVERT
    }

    public enum State {
        NEW,
        CALCULATED,
        RUNNING,
        DONE,
        FAILED,
        CANCELED,
        CANCELED_DIRTY
    }

    /**
     * A listener's view of the last event. The constructor only keeps the data; update() reads
     * it, so the first update after construction always reports phaseChanged.
     */
    public static class Progress {
        public Object[] data;
        public FileOperation operation;
        public Phase phase;
        public boolean phaseChanged;
        public int totalFiles;
        public long totalBytes;
        public int processedFiles;
        public long processedBytes;

        public Progress(Object[] data) {
            this.data = data;
            if (data != null && data.length > 0 && data[0] instanceof FileOperation) {
                operation = (FileOperation) data[0];
            }
        }

        /**
         * False when the data is not a progress record of this progress's operation.
         */
        public boolean update(Object[] newData) {
            if (newData == null || newData.length < 6 || !(newData[0] instanceof FileOperation)
                    || !(newData[1] instanceof Phase)) {
                return false;
            }
            if (operation != null && operation != newData[0]) {
                return false;
            }
            operation = (FileOperation) newData[0];
            Phase newPhase = (Phase) newData[1];
            phaseChanged = newPhase != phase;
            phase = newPhase;
            totalFiles = ((Number) newData[2]).intValue();
            totalBytes = ((Number) newData[3]).longValue();
            processedFiles = ((Number) newData[4]).intValue();
            processedBytes = ((Number) newData[5]).longValue();
            data = newData;
            return true;
        }
    }

    private final Type type;
    private final File source;
    private final File target;
    private volatile State state = State.NEW;
    private volatile boolean canceled;
    private volatile boolean revertOnCancel;
    private int fileCount;
    private long totalSize;
    private int processedFiles;
    private long processedBytes;
    private long lastPublish;
    private final List<File> created = new ArrayList<File>();

    protected FileOperation(Type type, File source, File target) {
        this.type = type;
        this.source = source;
        this.target = target;
    }

    public static FileOperation createCopy(File source, File target) {
        return new FileOperation(Type.COPY, source, target);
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

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * revert: undo a copy made so far. A delete cannot be undone; it ends CANCELED_DIRTY once a
     * file is gone.
     */
    public void cancel(boolean revert) {
        revertOnCancel = revert;
        canceled = true;
    }

    /**
     * Counts the files and bytes below the source. False when cancelled or when the source is
     * missing.
     */
    public boolean calculate() {
        fileCount = 0;
        totalSize = 0;
        publish(Phase.CALCULATING, true);
        if (source == null || !source.exists()) {
            state = State.FAILED;
            return false;
        }
        if (!count(source)) {
            state = State.CANCELED;
            return false;
        }
        state = State.CALCULATED;
        publish(Phase.CALCULATING, true);
        return true;
    }

    private boolean count(File f) {
        if (canceled) return false;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    if (!count(c)) return false;
                }
            }
        } else {
            fileCount++;
            totalSize += f.length();
            publish(Phase.CALCULATING, false);
        }
        return true;
    }

    /**
     * Runs the operation to its end. continueOnError: a file that cannot be deleted does not stop
     * a delete; a copy always stops (and is undone) at the first error.
     */
    public void execute(boolean continueOnError) {
        if (state == State.NEW && !calculate()) {
            return;
        }
        state = State.RUNNING;
        processedFiles = 0;
        processedBytes = 0;
        if (type == Type.COPY) {
            boolean ok;
            try {
                ok = copy(source, target);
            } catch (Throwable t) {
                ok = false;
            }
            if (!ok) {
                if (canceled && !revertOnCancel) {
                    state = State.CANCELED_DIRTY;
                } else {
                    boolean clean = revert();
                    state = canceled ? (clean ? State.CANCELED : State.CANCELED_DIRTY) : State.FAILED;
                }
                return;
            }
            // The copy is complete: the source goes now, and cancelling is no longer offered.
            processedFiles = 0;
            processedBytes = 0;
            delete(source, true);
            state = State.DONE;
        } else {
            boolean ok = delete(source, continueOnError);
            if (ok) {
                state = State.DONE;
            } else if (canceled) {
                state = processedFiles == 0 ? State.CANCELED : State.CANCELED_DIRTY;
            } else {
                state = State.FAILED;
            }
        }
        publish(type == Type.COPY ? Phase.COPY : Phase.DELETE, true);
    }

    private boolean copy(File from, File to) throws Exception {
        if (canceled) return false;
        if (from.isDirectory()) {
            if (!to.exists()) {
                if (!to.mkdirs()) return false;
                created.add(to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File c : children) {
                    if (!copy(c, new File(to, c.getName()))) return false;
                }
            }
            return true;
        }
        if (!to.exists()) {
            created.add(to);
        }
        InputStream in = new FileInputStream(from);
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (canceled) return false;
                out.write(buf, 0, n);
                processedBytes += n;
                publish(Phase.COPY, false);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
        to.setLastModified(from.lastModified());
        processedFiles++;
        publish(Phase.COPY, false);
        return true;
    }

    /**
     * Removes what the copy created, newest first. False when something could not be removed.
     */
    private boolean revert() {
        boolean clean = true;
        int total = created.size();
        int undone = 0;
        for (int i = created.size() - 1; i >= 0; i--) {
            File f = created.get(i);
            if (f.exists() && !f.delete()) {
                clean = false;
            }
            undone++;
            publishRevert(total, undone);
        }
        created.clear();
        return clean;
    }

    private void publishRevert(int total, int undone) {
        long now = System.currentTimeMillis();
        if (now - lastPublish < PUBLISH_INTERVAL_MS && undone > 1 && undone < total) return;
        lastPublish = now;
        EventPoster.post(EVENT, new Object[]{this, Phase.REVERT, total, totalSize, undone, processedBytes});
    }

    private boolean delete(File f, boolean continueOnError) {
        if (type == Type.DELETE && canceled) return false;
        boolean ok = true;
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    if (!delete(c, continueOnError)) {
                        ok = false;
                        if (!continueOnError || canceled) return false;
                    }
                }
            }
            return f.delete() && ok;
        }
        long len = f.length();
        if (!f.delete()) {
            return false;
        }
        processedFiles++;
        processedBytes += len;
        publish(Phase.DELETE, false);
        return true;
    }

    private void publish(Phase phase, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastPublish < PUBLISH_INTERVAL_MS) return;
        lastPublish = now;
        EventPoster.post(EVENT, new Object[]{this, phase, fileCount, totalSize, processedFiles, processedBytes});
    }
}
