/*
 * Resolves the app's launcher activity from its manifest, expecting exactly one. It then drives
 * that activity through setup, a new intent, a result for a started request, and pause, stop and
 * destroy. The test passes when no step throws and the activity ends destroyed.
 */
package cynetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsMainActivityThroughItsLifecycle() throws Exception {
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> rInfos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(oLaunch, 0);
        assertEquals(1, rInfos.size());
        Class<? extends Activity> oClass = Class.forName(rInfos.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup runs create, start, post-create, resume and visible with the launch intent.
        ActivityController<? extends Activity> oController = Robolectric.buildActivity(oClass, oLaunch).setup();
        Activity oActivity = oController.get();
        assertTrue(oActivity instanceof MainActivity);

        oController.newIntent(new Intent("again"));
        Intent oRequest = new Intent("pick");
        // receiveResult matches the pending request by its intent, so the same object is passed
        // back with code 7.
        oActivity.startActivityForResult(oRequest, 7);
        shadowOf(oActivity).receiveResult(oRequest, Activity.RESULT_OK, new Intent("picked"));

        oController.pause().stop().destroy();
        assertTrue(oActivity.isDestroyed());
    }
}
