/*
 * Lets Robolectric create the application and checks that it is an InfApp. The app must return the
 * expected classes for its init, access, push, notification and browser policies, have a
 * user-issues policy, and carry the newsapp-android app id and the base URL of its setup policy.
 * TestApp.endApp ends the application after each test.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.app.policy.ArticlePushPolicy;
import com.obnomex.app.policy.ArticleUrlPolicy;
import com.obnomex.app.policy.DocAccessPolicy;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.app.policy.PushMessagePolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void endApp() throws Exception {
        testutil.TestApp.endApp(null);
    }

    @Test
    public void theAppStartsWithInfAppsPoliciesAndTheShippedSettings() {
        InfApp app = (InfApp) RuntimeEnvironment.getApplication();

        // Each policy getter must return the class named here. Only the user-issues policy is
        // merely required to exist.
        assertTrue(app.getInitPolicy() instanceof P4pInitPolicy);
        assertTrue(app.getAccessPolicy() instanceof DocAccessPolicy);
        assertNotNull(app.getUserIssuesPolicy());
        assertTrue(app.getPushPolicy() instanceof PushMessagePolicy);
        assertTrue(app.getNotificationConfig() instanceof ArticlePushPolicy);
        assertTrue(app.getBrowserPolicy() instanceof ArticleUrlPolicy);
        assertEquals("newsapp-android", app.getBuildConfig().getAppId());
        assertEquals("http://localhost:18080/", app.getSetupPolicy().getBaseUrl());
    }
}
