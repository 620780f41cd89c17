package torsara.com.torsara.common.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DpUtilsTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void pixelsScaleWithDensityAndTruncate() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(4.5f, DpUtils.getPixelsFromDP(context, 3f), 0.001f);
        assertEquals(4, DpUtils.getPixelsFromDP(context, 3));
        assertEquals(0f, DpUtils.getPixelsFromDP(null, 3f), 0f);
    }
}
