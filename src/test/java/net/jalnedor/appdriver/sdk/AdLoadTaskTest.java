/*
 * Runs an AdLoadTask for one AdController and waits until the controller has recorded three steps.
 * It then checks their order: the load with refresh happens off the UI thread, and the display and
 * the finish happen on it. idleUntil is borrowed from MuseTestCase without extending it, so none
 * of Muse's resets run here.
 */
package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertEquals;

import com.fensaria.muse.MuseTestCase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {

    @Test
    public void adLoadsOffTheUiThreadThenDisplaysAndFinishes() throws Exception {
        AdController controller = new AdController("banner-1");
        // The true argument shows up as "refresh" in the first recorded step.
        new AdLoadTask(controller, true).execute();
        MuseTestCase.idleUntil(() -> controller.steps.size() == 3);
        assertEquals(Arrays.asList("load banner-1 refresh off ui thread", "display banner-1 on ui thread", "finish on ui thread"),
                controller.steps);
    }
}
