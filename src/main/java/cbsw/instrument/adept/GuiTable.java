/*
 * Shows a fixed-size block of device registers as a two-column hex table and refreshes it by
 * reading the device anew on each update. The constructor fixes the device link, base address and
 * size; makeStatusTable must run before updateStatusTable, since it sets the display width and
 * creates the table the update writes into. writeArray and readArray move raw buffers through the
 * same link.
 */
package cbsw.instrument.adept;

import java.awt.Dimension;
import java.awt.Font;
import java.util.prefs.Preferences;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class GuiTable
{
	Preferences prefs;
	JniAdeptDepp depp;
	int baseAddress = 0;
	int csrAddress = 0;
	int csrSize;
	int tableDataDisplayWidth;

	String[] tableColumnNames = { "Addr", "Data" };
	Object[][] tableData;
	JScrollPane	tableSP;
	JTable		statusTable;

	public GuiTable (JniAdeptDepp inDepp, int inAddr, int inSize)
	{
		depp = inDepp;
		// Keeps only bits 2 to 7, e.g. 0x1F7 becomes 0xF4, so the base is a multiple of four that
		// fits in one byte.
		baseAddress = inAddr & 0xfc;
		csrSize = inSize;
	}

	public void init (JniAdeptDepp inDepp)
	{
		depp = inDepp;
	}


	public void setBaseAddress (int index) { baseAddress = index & 0xfc; }

	public JTable getStatusTable () { return statusTable; }
	
	public JTable makeStatusTable (int dataDisplayWidth)
	{
		tableDataDisplayWidth = dataDisplayWidth;

		// Rounds up so a partial last row is kept, e.g. size 6 with width 4 gives 2 rows at
		// offsets 0 and 4.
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
		// 16 pixels per displayed byte plus 40 for the address column.
		statusTable.setPreferredScrollableViewportSize(new Dimension(40+tableDataDisplayWidth*16,200));
		statusTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		statusTable.getColumnModel().getColumn(1).setPreferredWidth(tableDataDisplayWidth*16);
		return statusTable;
	}

	public void setPreferencesRoot (Preferences p)
	{
		prefs = p;
	}

	public void writeArray (byte[] array)
	{
		try { depp.put(baseAddress, csrAddress, array); }
		catch (JniAdeptDepp.DeppException e) {};		
	}

	public void readArray (byte[] array)
	{
		// getBytes first sets the CSR address through two registers and then reads array.length
		// bytes from the data register.
		try { depp.getBytes(baseAddress, csrAddress, array); }
		catch (JniAdeptDepp.DeppException e) {};		
	}

	public void updateStatusTable ()
	{
		// A fresh buffer is read on each refresh; if the read throws, the method returns and the
		// table keeps its old text.
		byte[] statusBuffer = new byte[csrSize];
		try { depp.getBytes(baseAddress, csrAddress, statusBuffer); }
		catch (JniAdeptDepp.DeppException e) { return; };

		for (int i=0; i<csrSize; i+=tableDataDisplayWidth)
		{
			int index = i/tableDataDisplayWidth;
			String dataStr = "";
			for (int n=0; n<tableDataDisplayWidth && i+n<csrSize; n++)
				dataStr = String.format("%1$02x", statusBuffer[i+n]) + dataStr;
			statusTable.setValueAt(dataStr, index, 1);
		}
	}
}
