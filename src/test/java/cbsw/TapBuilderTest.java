package cbsw;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TapBuilderTest
{
	@Test
	public void packsTdiAtEvenAndTmsAtOddBitsAcrossBytes ()
	{
		TapBuilder tap = new TapBuilder();
		tap.add(true, false);		// clock 0: bit 1
		for (int i=1; i<4; i++)
			tap.add(false, false);
		tap.add(false, true);		// clock 4: bit 8, byte 1
		tap.add(true, true);		// clock 5: bits 10 and 11
		for (int i=6; i<8; i++)
			tap.add(false, false);
		tap.add(true, false);		// clock 8: bit 17, byte 2
		// nine clocks take four bytes; packAndGo's TDO buffer, capacity()/2, is then two
		assertArrayEquals(new byte[] { 0x02, 0x0D, 0x02, 0x00 }, tap.tmsTdoToByteBuffer().array());
	}
}
