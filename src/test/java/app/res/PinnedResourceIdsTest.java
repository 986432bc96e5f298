/*
 * Checks that the constant StringResources.app_name equals the generated R.string.app_name and
 * that both ids resolve to the same text. It runs under a plain Application instead of the app's
 * own application class.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.inFrankenNews.news.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void aPinnedStringKeepsTheNumberTheCodeHolds() {
        assertEquals(StringResources.app_name, R.string.app_name);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name), app.getString(StringResources.app_name));
    }
}
