package cbsw;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A CSR block and the bit fields described inside it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Register
{
	@XmlElement(name = "descriptor")
	RegisterDescriptor[] descriptors = new RegisterDescriptor[0];

	public RegisterDescriptor[] getDescriptors () { return descriptors; }
}
