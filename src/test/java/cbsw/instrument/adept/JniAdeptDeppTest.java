/*
 * Exercises a JniAdeptDepp on board0, which each test opens before it runs and closes after:
 * enumeration, the error an unknown board raises, register and repeat transfers, CSR blocks at
 * byte, short and int width, reconnection, and JTAG shifts through a bypass register.
 */
package cbsw.instrument.adept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cbsw.TapBuilder;

/**
 * The board jobs, on the Adept stand-in with ADEPT_DEVICES "board0/usb0,board1/usb1".
 */
public class JniAdeptDeppTest
{
	JniAdeptDepp board = new JniAdeptDepp("board0");

	@Before
	public void open () throws Exception { board.open(); }

	@After
	public void close () { board.close(); }

	/**
	 * Restores System.out in finally, so a throwing job cannot leave output redirected;
	 * HardwareTest, TableTest and NoBoardTest reuse it.
	 */
	static String captureOut (Runnable job)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try { job.run(); }
		finally { System.setOut(out); }
		return bytes.toString();
	}

	@Test
	public void enumeratesTheAttachedBoards ()
	{
		assertEquals("board0/usb0\nboard1/usb1\n", captureOut(JniAdeptDepp::showEnumeratedDevices));
		assertEquals("0x00000003", JniAdeptDepp.dmgr.getCapabilities(1));
	}

	@Test
	public void closedBoardRefusesIoUntilTheTimerReopensIt () throws Exception
	{
		byte[] one = new byte[1];
		board.put((byte) 1, (byte) 0x5A);
		board.close();
		try { board.get((byte) 1, one); fail(); }
		catch (JniAdeptDepp.DeppException e) { assertEquals("ercNotOpen", e.getName()); }
		board.connect();
		// connect reopens later, so the loop polls every 100 ms for up to five seconds, ignoring
		// errors until a read returns nonzero.
		for (int i=0; i<50 && one[0] == 0; i++)
		{
			Thread.sleep(100);
			try { board.get((byte) 1, one); }
			catch (JniAdeptDepp.DeppException e) {}
		}
		board.disconnect();
		assertEquals(0x5A, one[0]);
		try { board.get((byte) 1, one); fail(); }
		catch (JniAdeptDepp.DeppException e) {}
	}

	@Test
	public void openingAnUnknownBoardThrowsTheRuntimesError ()
	{
		try { new JniAdeptDepp("nosuch").open(); fail(); }
		catch (JniAdeptDepp.DeppException e)
		{
			assertEquals(1, e.getCode());
			assertEquals("ercNoDevice", e.getName());
			assertEquals("no attached board has that name or connection", e.getDescription());
		}
	}

	@Test
	public void registersReadBackWhatWasWritten () throws Exception
	{
		byte[] one = new byte[1], two = new byte[2], three = new byte[3];
		board.put((byte) 3, (byte) 0x5A);
		board.get((byte) 3, one);
		assertEquals(0x5A, one[0]);
		// put takes address/value pairs, writing 0x11 to 4 and 0x22 to 5; get fills in the order
		// of its address list, hence 0x22 then 0x11.
		board.put(new byte[] { 4, 0x11, 5, 0x22 });
		board.get(new byte[] { 5, 4 }, two);
		assertArrayEquals(new byte[] { 0x22, 0x11 }, two);
		// a repeat transfer at 10 streams the CSR space from the address in registers 8 and 9
		board.put(new byte[] { 8, 0x10, 9, 0x01 });
		// Registers 8 and 9 hold 0x0110 low byte first, and push and pop stream three bytes
		// through register 10 from there.
		board.push((byte) 10, new byte[] { 1, 2, 3 });
		board.pop((byte) 10, three);
		assertArrayEquals(new byte[] { 1, 2, 3 }, three);
		board.put(10, ByteBuffer.wrap(new byte[] { 7, 8, 9 }));
		board.getBytes(8, 0x110, three);
		assertArrayEquals(new byte[] { 7, 8, 9 }, three);
	}

	@Test
	public void csrBlocksReadBackWhatWasWritten () throws Exception
	{
		byte[] block = new byte[10];
		// The four leading zeros are room for put's header, so 1, 2, 3 land at 0x100 to 0x102; the
		// int and short that follow are stored least significant byte first.
		board.put(0x20, 0x100, new byte[] { 0, 0, 0, 0, 1, 2, 3 });
		board.put(0x20, 0x103, 0x0A0B0C0D);
		board.put(0x20, 0x107, (short) 0x0E0F);
		board.put(0x20, 0x109, (byte) 0x42);
		board.get(0x20, 0x100, block);
		assertArrayEquals(new byte[] { 1, 2, 3, 0x0D, 0x0C, 0x0B, 0x0A, 0x0F, 0x0E, 0x42 }, block);

		byte[] three = new byte[3];
		board.putBytes(0x30, 0x200, new byte[] { 5, 6, 7 });
		board.getBytes(0x30, 0x200, three);
		assertArrayEquals(new byte[] { 5, 6, 7 }, three);
		assertArrayEquals(new byte[] { 5, 6, 7, 0 }, board.getByteArray(4));
	}

	@Test
	public void jtagBypassReturnsTdiOneClockLate ()
	{
		assertTrue(JniAdeptDepp.djtg.enable());
		TapBuilder tap = new TapBuilder();
		for (int tdi : new int[] { 1, 0, 1, 1, 0, 0, 1, 0, 1 })
			tap.add(false, tdi == 1);
		// TDI 1,0,1,1,0,0,1,0,1 returns as TDO 0,1,0,1,1,0,0,1,0; packed least significant first,
		// that is 0x9A, then 0x00 for the ninth bit.
		assertArrayEquals(new byte[] { (byte) 0x9A, 0x00 }, JniAdeptDepp.djtg.packAndGo(tap, true));

		byte[] tdo = new byte[1];
		// The previous shift's last TDI, 1, comes out first, then two zeros: 0x01.
		assertTrue(JniAdeptDepp.djtg.putTms(3, new byte[] { 7 }, tdo, false));	// TDI 0
		assertEquals(0x01, tdo[0]);
		assertTrue(JniAdeptDepp.djtg.putTdi(2, new byte[] { 3 }, tdo, true));	// the trailing clock takes TDI 0
		assertEquals(0x02, tdo[0]);
		// This clock's TDI of 1 becomes the first TDO bit of the next shift.
		assertTrue(JniAdeptDepp.djtg.clock(false, true, 1));
		assertTrue(JniAdeptDepp.djtg.putTdi(2, new byte[] { 0 }, tdo, false));
		assertEquals(0x01, tdo[0]);
		assertTrue(JniAdeptDepp.djtg.disable());
		assertNull(JniAdeptDepp.djtg.packAndGo(tap, true));	// a failed shift hands back no TDO
	}
}
