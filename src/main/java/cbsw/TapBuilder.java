package cbsw;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/**
 * A JTAG TAP sequence: one (TMS, TDI) bit pair per clock.
 */
public class TapBuilder
{
	private BitSet tms = new BitSet();
	private BitSet tdi = new BitSet();
	private int length = 0;
	private boolean debug = false;

	public void add (boolean tmsBit, boolean tdiBit)
	{
		tms.set(length, tmsBit);
		tdi.set(length, tdiBit);
		length++;
	}

	public int length () { return length; }

	public void setDebug (boolean debug) { this.debug = debug; }

	public void show ()
	{
		if (!debug) return;
		System.out.println("TMS: " + row(tms));
		System.out.println("TDI: " + row(tdi));
	}

	private String row (BitSet bits)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<length; i++)
			sb.append(bits.get(i) ? '1' : '0');
		return sb.toString();
	}

	/**
	 * Pack the pairs as DjtgPutTmsTdiBits takes them: clock i's TDI at bit 2i
	 * and its TMS at bit 2i+1, least significant bit of byte 0 first.
	 * 
	 * @return heap buffer of 2*ceil(length/8) bytes
	 */
	public ByteBuffer tmsTdoToByteBuffer ()
	{
		BitSet pairs = new BitSet(2*length);
		for (int i=0; i<length; i++)
		{
			pairs.set(2*i, tdi.get(i));
			pairs.set(2*i+1, tms.get(i));
		}
		return ByteBuffer.wrap(Arrays.copyOf(pairs.toByteArray(), 2*((length+7)/8)));
	}
}
