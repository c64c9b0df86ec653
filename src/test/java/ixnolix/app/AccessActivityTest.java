package ixnolix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "television-dpad")
public class AccessActivityTest extends AppTest {

    @Test
    public void unpaidTvStartOpensPurchaseScreen() {
        Robolectric.buildActivity(AccessActivity.class).setup();
        assertEquals(InAppBillingActivity.class.getName(), nextScreen().getComponent().getClassName());
    }
}
