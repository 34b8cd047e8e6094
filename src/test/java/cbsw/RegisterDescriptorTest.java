/*
 * Checks that RegisterDescriptor.get assembles a five-bit field starting at bit 6, so the field
 * crosses from byte 0 into byte 1.
 */
package cbsw;

import static org.junit.Assert.assertEquals;

import java.util.BitSet;

import org.junit.Test;

public class RegisterDescriptorTest
{
	@Test
	public void getReadsAFieldAcrossAByteBoundary ()
	{
		RegisterDescriptor field = new RegisterDescriptor();
		field.offset = 6;
		field.width = 5;
		// bits 6..10 of 0xC0 0x05 are 1,1,1,0,1
		assertEquals(0x17, field.get(BitSet.valueOf(new byte[] { (byte) 0xC0, 0x05 })));
	}
}
