package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.nornenix.warehouse.activities.StartActivity;
import ru.nornenix.warehouse.application.BasicApplication;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherStartsTheStartScreen() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof BasicApplication);
        for (int id : new int[]{R.id.etSite, R.id.btnGoToTheSite, R.id.btnGoToTheSiteThroughQR, R.id.btnHelp}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
