/*
 * Checks under Robolectric that the application's onCreate ran, since getContext returns the same
 * instance Robolectric created. It also checks that MainActivity launched with no push data still
 * inflates its layout.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandedApplicationTest {

    @Test
    public void appStartsAndMainActivityLaunches() {
        BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BrandedApplication.getContext());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.message));
    }
}
