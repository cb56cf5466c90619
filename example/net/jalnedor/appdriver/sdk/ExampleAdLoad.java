package net.jalnedor.appdriver.sdk;

import com.fensaria.muse.MuseTestCase;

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
        MuseTestCase.idleUntil(() -> controller.steps.size() == 3);
        for (String step : controller.steps) {
            System.out.println("ad load step: " + step);
        }
    }
}
