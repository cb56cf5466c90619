package net.jalnedor.appdriver.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad SDK's part: it starts a load task for one ad and prints each step of the load.
 * Start: mvn -B test -Dtest=ExampleAdLoad
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAdLoad {

    @Test
    public void load() throws Exception {
        AdController controller = new AdController("banner-1");
        new AdLoadTask(controller, false).execute();
        long end = System.currentTimeMillis() + 10000;
        while (controller.steps.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String step : controller.steps) {
            System.out.println("ad load step: " + step);
        }
    }
}
