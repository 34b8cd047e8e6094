/*
 * Checks that DeppTable, built from XML, and GuiTable write bytes to board usb1, read them back
 * and show them in a status table whose cells are hex, most significant byte first.
 */
package cbsw.instrument.adept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TableTest
{
	/**
	 * usb1 is board1's connection, so open accepts a connection name as well as a board name.
	 */
	JniAdeptDepp board = new JniAdeptDepp("usb1");

	@Before
	public void open () throws Exception { board.open(); }

	@After
	public void close () { board.close(); }

	@Test
	public void deppTableFromXmlShowsAndDecodesTheBytesWritten ()
	{
		DeppTable table = JAXB.unmarshal(new StringReader(
				"<table title='Status' baseAddress='64' csrAddress='512' csrSize='4' tableDataDisplayWidth='2'><csr>"
				+ "<descriptor name='low' offset='0' width='12'/><descriptor name='high' offset='12' width='20'/>"
				+ "</csr></table>"), DeppTable.class);
		table.init(board);
		ArrayList<DeppTable> tables = new ArrayList<DeppTable>();
		tables.add(table);
		DeppTable.makePanel(tables);
		// After four bytes of header room the CSR holds the word 0x87654321, so two-byte cells
		// read 4321 and 8765, low takes 0x321 = 801 and high takes 0x87654 = 554580.
		table.writeArray(new byte[] { 0, 0, 0, 0, 0x21, 0x43, 0x65, (byte) 0x87 });
		table.cache();
		table.updateStatusTable();
		assertEquals("4321", table.getStatusTable().getValueAt(0, 1));
		assertEquals("8765", table.getStatusTable().getValueAt(1, 1));
		assertEquals("low: 801\nhigh: 554580\n", JniAdeptDeppTest.captureOut(table.decodeButton::doClick));
	}

	@Test
	public void guiTableReadsBackAndShowsWhatItWrites ()
	{
		GuiTable table = new GuiTable(board, 0x41, 4);
		table.makeStatusTable(4);
		table.writeArray(new byte[] { 0, 0, 0, 0, 1, 2, 3, 4 });
		byte[] back = new byte[4];
		table.readArray(back);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, back);
		table.updateStatusTable();
		assertEquals("04030201", table.getStatusTable().getValueAt(0, 1));
	}
}
