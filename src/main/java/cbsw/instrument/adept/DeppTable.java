/*
 * Describes one block of device registers whose settings (title, base and CSR addresses, size,
 * display width and a Register layout) are filled from XML attributes and elements, then reads and
 * shows its bytes through a JniAdeptDepp link. The calls must come in order: init allocates the
 * byte cache, makePanel builds the table and Decode button, cache reads the device into the cache
 * and a bit set, and updateStatusTable formats the cache as hex rows. The static makePanel puts
 * the panels of several tables side by side.
 */
package cbsw.instrument.adept;

import cbsw.Register;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class DeppTable
{
	JniAdeptDepp depp;

	@XmlAttribute
	String	title;
	
	@XmlAttribute
	int		baseAddress;
	
	@XmlAttribute
	int		csrAddress;
	
	@XmlAttribute
	int		csrSize;

	@XmlAttribute
	int		tableDataDisplayWidth;

	String[] tableColumnNames = { "Addr", "Data" };
	/**
	 * One row per tableDataDisplayWidth bytes; column 0 holds the start offset as an Integer,
	 * column 1 the hex string written by updateStatusTable.
	 */
	Object[][] tableData;
	JScrollPane	tableSP;
	JTable		statusTable;
	/**
	 * Sized to csrSize by init and refilled in place by cache, so getCache returns the same array
	 * each time.
	 */
	byte[]		csrCache;
	/**
	 * Stays null until the first read in cache succeeds; DescriptorPrinter checks for that null.
	 */
	BitSet		csrBitSet;

	@XmlElement
	Register	csr;

	JButton decodeButton;
	
	
	public String getTitle() { return title; }
	
	public void init (JniAdeptDepp inDepp)
	{
		depp = inDepp;
		// init must run before cache, since the read fills this array and takes its length from
		// it.
		csrCache = new byte[csrSize];
	}
	
	public JTable getStatusTable () { return statusTable; }
	
	public JPanel makePanel ()
	{
		// Rounds the row count up so a last, partial row is kept, e.g. csrSize 10 and width 4 give
		// 13/4 = 3 rows at offsets 0, 4 and 8; a width of zero would divide by zero.
		tableData = new Object[(csrSize + tableDataDisplayWidth - 1)/tableDataDisplayWidth][];
		for (int i=0; i<csrSize; i+=tableDataDisplayWidth)
		{
			int index = i/tableDataDisplayWidth;
			tableData[index] = new Object[2];
			tableData[index][0] = new Integer(i);
			tableData[index][1] = "";
		}
		statusTable = new JTable (tableData, tableColumnNames);
		statusTable.setFont(new Font("Monospaced", Font.PLAIN, 11));
		// Allows 16 pixels for each byte shown plus 40 for the address column, e.g. width 4 gives
		// 104 pixels.
		statusTable.setPreferredScrollableViewportSize(new Dimension(40+tableDataDisplayWidth*16,200));
		statusTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		statusTable.getColumnModel().getColumn(1).setPreferredWidth(tableDataDisplayWidth*16);
		JScrollPane spl1 = new JScrollPane (statusTable);
		JPanel pl1 = new JPanel ();
		pl1.setLayout(new BorderLayout());
		pl1.add(spl1, BorderLayout.NORTH);
		pl1.setBorder(BorderFactory.createTitledBorder(title));
		
		decodeButton = new JButton("Decode");
		pl1.add(decodeButton, BorderLayout.SOUTH);
		// The button only exists from here on, so addDecodeAction can only be called after
		// makePanel.
		addDecodeAction(new DescriptorPrinter(this));

		return pl1;
	}

	public void addDecodeAction (ActionListener listener)
	{
		decodeButton.addActionListener(listener);
	}

	
	public void writeArray (byte[] array)
	{
		// depp.put overwrites the first four bytes of array with the length and CSR address
		// header, so the payload must start at index 4.
		try { depp.put(baseAddress, csrAddress, array); }
		catch (JniAdeptDepp.DeppException e) {};		
	}

	public void cache ()
	{
		// The bit set is built only after get returns without an exception, so a failed read
		// leaves the previous bit set in place.
		try { depp.get(baseAddress, csrAddress, csrCache); csrBitSet = BitSet.valueOf(csrCache); }
		catch (JniAdeptDepp.DeppException e) {};		
	}
	
	public byte[] getCache () { return csrCache; }
	
	public void updateStatusTable ()
	{
		for (int i=0; i<csrSize; i+=tableDataDisplayWidth)
		{
			int index = i/tableDataDisplayWidth;
			String dataStr = "";
			for (int n=0; n<tableDataDisplayWidth && i+n<csrSize; n++)
				dataStr = String.format("%1$02x", csrCache[i+n]) + dataStr;
			statusTable.setValueAt(dataStr, index, 1);
		}
	}

	//
	// Class methods
	// 
	
	public static JPanel makePanel (ArrayList<DeppTable> deppTables)
	{
		JPanel pl1 = new JPanel();
		pl1.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(1,1,1,1);
		c.weightx = 1.0;
		c.weighty = 1.0;
		// This second fill setting replaces VERTICAL, so each panel stretches both ways.
		c.fill = GridBagConstraints.BOTH;

		for (DeppTable deppTable : deppTables)
		{
			JPanel pl2 = deppTable.makePanel();
			// With gridx left at its default, each panel goes to the right of the one before,
			// giving a single row.
			c.gridwidth = 1;		
			pl1.add(pl2, c);
		}

		return pl1;
	}
}
