/*
 * Example caller: opens the board named first on the command line, shows the DeppTable described
 * in the XML file named second, and writes the bytes given after it to that table.
 */
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.xml.bind.JAXB;

import cbsw.instrument.adept.DeppTable;
import cbsw.instrument.adept.JniAdeptDepp;

public class BoardWindow
{
	public static void main (String[] args) throws Exception
	{
		JniAdeptDepp depp = new JniAdeptDepp(args[0]);
		depp.open();

		ArrayList<DeppTable> tables = new ArrayList<DeppTable>();
		tables.add(JAXB.unmarshal(new File(args[1]), DeppTable.class));
		for (DeppTable table : tables)
			table.init(depp);

		JMenu hardware = new JMenu("Hardware");
		JniAdeptDepp.addMenuItems(hardware);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(hardware);
		menuBar.add(JniAdeptDepp.makeDeviceMenu("Devices", e -> System.out.println("Selected " + e.getActionCommand())));

		JFrame frame = new JFrame("Board " + args[0]);
		frame.setJMenuBar(menuBar);
		frame.add(DeppTable.makePanel(tables));

		byte[] data = new byte[args.length + 2];	// put() writes its four header bytes first
		for (int i=2; i<args.length; i++)
			data[i + 2] = (byte) (int) Integer.decode(args[i]);
		tables.get(0).writeArray(data);
		for (DeppTable table : tables)
		{
			table.cache();
			table.updateStatusTable();
		}

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
