/*
 * Root component exposing a Component, created from a Context by its factory.
 */
package app.di;

import android.content.Context;

public interface RootComponent {
    Component getComponent();

    interface RootComponentFactory {
        RootComponent create(Context context);
    }
}
