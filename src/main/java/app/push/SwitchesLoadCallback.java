package app.push;

/**
 * Told when a load or save of the server-side notification switches
 * (PushMessageManager.SwitchState) has ended.
 */
public interface SwitchesLoadCallback {

    void onSwitchesLoaded();

    void onSwitchesFailed();
}
