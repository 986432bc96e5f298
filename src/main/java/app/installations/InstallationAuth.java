package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationAuth {
    /**
     * The id arrives through the returned task, not synchronously.
     */
    Task<String> getId();

    /**
     * @param forceRefresh whether an existing token is to be replaced by a new one
     */
    Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
