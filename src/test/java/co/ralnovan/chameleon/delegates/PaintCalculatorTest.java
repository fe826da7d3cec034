/*
 * Checks that the paint calculator delegate reports itself unsupported and that calling calculate
 * with a handler that overrides nothing starts no activity.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.PaintCalculatorDelegate;
import co.ralnovan.generated.mediaPainter.PaintCalculatorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintCalculatorTest {

    @Test
    public void calculatorIsUnsupportedAndCalculatesNothing() {
        MainActivity activity = AppRun.start();
        PaintCalculatorDelegate calculator = AppRun.delegate(PaintCalculatorDelegate.class);

        assertFalse(calculator.isSupported());
        calculator.calculate(new PaintCalculatorHandler() { });
        // Lets any work calculate posted run, so the null check also covers deferred starts.
        AppRun.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
