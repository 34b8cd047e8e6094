package cbsw.instrument.adept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Runs in its own Maven execution, with no board attached.
 */
public class NoBoardTest
{
	@Test
	public void enumerationFindsNoBoardAndOffersNone ()
	{
		assertEquals("JniAdeptDepp.showEnumeratedDevices(): No devices found.\n",
				JniAdeptDeppTest.captureOut(JniAdeptDepp::showEnumeratedDevices));
		assertNull(JniAdeptDepp.selectConnectedDevice());
	}
}
