package app.brivetor;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.DocAccessProvider;
import com.obnomex.util.FileUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

/**
 * Keeps the time of the last successful check and the start of the grace period. Both are
 * persisted per id in the file "extabo-<id>" so the state survives restarts.
 */
public abstract class ExternalAboAccess implements DocAccessProvider {

    private int id;
    private boolean enabled;
    private boolean loginPending;

    protected Date lastCheckedAt = null;
    protected Date graceStartedAt = null;

    /**
     * The id becomes part of the cache file name. loginPending starts equal to enabled, so only an
     * enabled access reports its first login as pending.
     */
    public ExternalAboAccess(int id, boolean enabled) {
        if (id < 0)
            throw new IllegalArgumentException("supplied id must be >= 0!");
        this.id = id;
        this.enabled = enabled;
        this.loginPending = enabled;
    }

    protected abstract ValidityStatus checkValidity();

    public int getMaxAttempts() {
        return 3;
    }

    public int getRetryDelay() {
        return 5000;
    }

    protected abstract boolean writeExtra(DataOutput out) throws IOException;

    protected abstract boolean readExtra(DataInput in) throws IOException;

    /**
     * Length of the grace period in milliseconds. Once the grace period has started,
     * the access stays valid for this long.
     * 
     * @return The grace period length in milliseconds. Default is one full week.
     */
    public long getValidityWindow() {
        // 7 * 86400 * 1000 = 604,800,000 ms.
        return 7l * 86400l * 1000l;
    }

    /**
     * Time span in milliseconds after a successful check during which the access
     * is valid without a new check.
     *
     * @return The time span in milliseconds. Default is one full day.
     */
    public long getGraceMillis() {
        return 86400l * 1000l;
    }

    protected Date currentDate() {
        return App.getInstance().getCurrentDate();
    }

    private File cacheFile() {
        return new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "extabo-" + id);
    }

    @Override
    public String toString() {
        return "";
    }

    protected abstract Date getLoginDate();

    protected abstract String getLoginToken();

    /**
     * Blocks the calling thread. It makes up to getMaxAttempts() tries and sleeps after each
     * failure, including the last, so the default waits up to 3 * 5000 ms = 15 s. An exception
     * from checkValidity counts as FAILED_TO_CHECK.
     */
    public ValidityStatus check() {
        ValidityStatus status = ValidityStatus.FAILED_TO_CHECK;
        for (int i = 0; i < getMaxAttempts(); i++) {
            try {
                status = checkValidity();
            } catch (Throwable t) {
                // ignore
            }
            if (status != ValidityStatus.FAILED_TO_CHECK)
                break;

            // wait before the next attempt
            try {
                Thread.sleep(getRetryDelay());
            } catch (Throwable t) {
                // ignore
            }
        }

        // VALID clears any grace period. INVALID deletes the cache file and unregisters this
        // access. A failure only starts grace once and never restarts it.
        switch (status) {
        case VALID:
            lastCheckedAt = currentDate();
            graceStartedAt = null;
            save();
            reportLogin();
            break;
        case INVALID:
            removeAbo();
            reportLogout();
            break;
        case FAILED_TO_CHECK:
            // start the grace period if there was a successful check but no grace start yet
            if (lastCheckedAt != null && graceStartedAt == null) {
                graceStartedAt = currentDate();
                save();
            }
            break;
        }

        return status;
    }

    public boolean needsCheck() {
        // no successful check yet, or already in grace period
        if (lastCheckedAt == null || graceStartedAt != null)
            return true;

        // if not in grace period, check if within grace period window
        long diff = currentDate().getTime() - lastCheckedAt.getTime();

        // A negative diff means the clock moved backwards, which forces a new check.
        return diff < 0 || diff > getGraceMillis();
    }

    /**
     * Has a side effect: it may start the grace period and save. For example, checked on day 0 and
     * asked on day 2, grace starts on day 2 and access stays valid until day 9.
     */
    public boolean isValid() {
        // if no check date exists, the former check was not valid.
        if (lastCheckedAt == null)
            return false;

        // if not in grace period, check if within grace period window
        long diff = currentDate().getTime() - lastCheckedAt.getTime();

        if (diff >= 0 && diff < getGraceMillis()) {
            // not really in grace mode, no need to enter grace mode
            return true;
        } else if (graceStartedAt == null) {
            // if not in grace yet, enter.
            graceStartedAt = currentDate();
            save();

            // absolute grace mode, still valid
            return true;
        }

        // check if grace period hasnt expired yet
        diff = currentDate().getTime() - graceStartedAt.getTime();

        return diff >= 0 && diff < getValidityWindow();
    }

    /**
     * File layout: lastCheckedAt and then graceStartedAt as longs, with 0 meaning null, followed
     * by the subclass extra data. load() must read in this order. Any error returns false, and the
     * result of writeExtra is ignored.
     */
    public final boolean save() {
        File f = cacheFile();

        try (DataOutputStream out = new DataOutputStream(FileUtils.openOutputStream(f, App.getInstance().getBuildConfig().getFileKey()))) {
            out.writeLong(lastCheckedAt == null ? 0l : lastCheckedAt.getTime());
            out.writeLong(graceStartedAt == null ? 0l : graceStartedAt.getTime());

            writeExtra(out);

            out.flush();

            return true;
        } catch (Throwable t) {}

        return false;
    }

    public final boolean load() {
        File f = cacheFile();

        // On failure, fields read before the error keep their new values.
        try (DataInputStream in = new DataInputStream(FileUtils.openInputStream(f, App.getInstance().getBuildConfig().getFileKey()))) {
            long time = in.readLong();
            if (time == 0l)
                lastCheckedAt = null;
            else
                lastCheckedAt = new Date(time);

            time = in.readLong();
            if (time == 0l)
                graceStartedAt = null;
            else
                graceStartedAt = new Date(time);

            readExtra(in);

            return true;
        } catch (Throwable t) {}

        return false;
    }

    public void removeAbo() {
        File f = cacheFile();
        f.delete();

        App.getInstance().getAccessPolicy().removeExternalAbo(this);
    }

    public int getId() {
        return id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void revoke() {
        removeAbo();
        reportForcedLogout();
    }

    protected void reportLogin() {
        JSONArray arr = new JSONArray();
        // If the issue groups cannot be enumerated, the login is still reported with the ids
        // collected so far.
        try {
            for (IssueGroup g : App.getInstance().getInitState().getSessionInfo().getGroups()) {
                if (hasDocAccess(g.getCurrentIssue()))
                    arr.put(g.getId());
            }
        } catch (Throwable t) {
            // ignore
        }

        App.getInstance().getConnectivityMonitor().trackExternalAboLogin(loginPending, arr, getLoginDate(), getLoginToken());
        // After the first reported login, reportLogout sends a logout.
        loginPending = false;
    }

    protected void reportLogout() {
        if (!loginPending) {
            // a login was reported before, report logout
            App.getInstance().getConnectivityMonitor().trackExternalAboLogout(false);
        }
    }

    protected void reportForcedLogout() {
        App.getInstance().getConnectivityMonitor().trackExternalAboLogout(true);
    }

    public static enum ValidityStatus {
        VALID,
        INVALID,
        FAILED_TO_CHECK,;
    }
}
