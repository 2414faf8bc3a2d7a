/*
 * Checks that an unknown method on either the printer or the update channel answers
 * notImplemented, one line per call.
 */
package casa.centres.beautypos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Test
    public void unknownMethodOnEachChannelIsNotImplemented() throws Exception {
        assertEquals("notImplemented\nnotImplemented\n", new DartSide().play(
                "casa.centres.beautypos/printer foo {}\ncasa.centres.beautypos/update bar {}"));
    }
}
