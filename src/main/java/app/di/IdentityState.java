/*
 * Read-only view of an identity's label, version, identifier and state.
 */
package app.di;

public interface IdentityState {
    String getLabel();

    String getVersion();

    String getIdentifier();

    String getState();
}
