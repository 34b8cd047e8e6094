/*
 * When Decode is pressed, prints each field of a DeppTable's register layout to standard output,
 * decoding it from the bit set left by that table's last successful cache call.
 */
package cbsw.instrument.adept;

import cbsw.RegisterDescriptor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DescriptorPrinter implements ActionListener {

	final DeppTable table;

	DescriptorPrinter (DeppTable table)
	{
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nothing is printed until a read has succeeded and built the bit set.
		if (table.csrBitSet == null) return;
		RegisterDescriptor [] descriptors = table.csr.getDescriptors();
		for (RegisterDescriptor descriptor : descriptors)
			System.out.println(descriptor.getName() + ": " + descriptor.get(table.csrBitSet));

	}

}
