package cbsw;

import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A named bit field of a CSR block.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterDescriptor
{
	@XmlAttribute
	String	name;

	@XmlAttribute
	int		offset;

	@XmlAttribute
	int		width;

	public String getName () { return name; }

	/**
	 * @return bits offset..offset+width-1 of the set, least significant first
	 */
	public long get (BitSet bits)
	{
		long[] value = bits.get(offset, offset + width).toLongArray();
		return value.length > 0 ? value[0] : 0;
	}
}
