/*
 * Exercises JniAdeptDepp's hardware list: importing an XML list of ids into user preferences under
 * Hardware/Xilinx, the menu items that import and enumerate, pickers built from the imported ids,
 * and resolving a caller's per-slot hardwareId to its node. Every test begins from an emptied
 * Hardware node, so no import leaks between tests.
 */
package cbsw.instrument.adept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;

import org.junit.Before;
import org.junit.Test;

/**
 * The hardware list jobs, on stubs/hardware and the preferences in target/prefs.
 */
public class HardwareTest
{
	static final String STUB_URL = new File("stubs/hardware/xml/XilinxHardwarePrefs.xml").toURI().toString();

	Preferences hardware;

	@Before
	public void forgetHardware () throws Exception
	{
		// Removing Hardware and then recreating Hardware/Xilinx empties the list; node() creates
		// the node first, so removeNode has something to remove even on a fresh run.
		Preferences.userRoot().node("Hardware").removeNode();
		hardware = Preferences.userRoot().node("Hardware/Xilinx");
	}

	@Test
	public void menuItemsImportTheListFromTheSettingAndEnumerate () throws Exception
	{
		JMenu menu = new JMenu("Hardware");
		JniAdeptDepp.addMenuItems(menu);
		// The property is set only after the items exist, so the import item must read the URL
		// when it is clicked.
		System.setProperty("cbsw.hardwareURL", STUB_URL);
		menu.getItem(0).doClick();
		String[] ids = hardware.childrenNames();
		Arrays.sort(ids);
		assertArrayEquals(new String[] { "bench-03", "chimaera-01", "chimaera-02" }, ids);
		assertEquals("board0/usb0\nboard1/usb1\n", JniAdeptDeppTest.captureOut(menu.getItem(1)::doClick));
	}

	@Test
	public void aMissingListImportsNothing () throws Exception
	{
		JniAdeptDepp.importHardware(STUB_URL.replace("XilinxHardwarePrefs", "missing"));
		assertEquals(0, hardware.childrenNames().length);
	}

	@Test
	public void pickersOfferTheIdsOfTheirClass ()
	{
		JniAdeptDepp.importHardware(STUB_URL);
		StringBuilder chosen = new StringBuilder();
		JMenu menu = JniAdeptDepp.makeDeviceMenu("Boards", e -> chosen.append(e.getActionCommand()));
		assertEquals(3, menu.getItemCount());
		menu.getItem(2).doClick();
		assertEquals(menu.getItem(2).getText(), chosen.toString());

		assertNull(JniAdeptDepp.selectDevice("nosuchclass"));

		JComboBox<String> box = JniAdeptDepp.makeDeviceComboBox("chimaera-02", null, null);
		// Of the three imported ids, a box seeded with chimaera-02 offers two, and a box filtered
		// by type benchio offers one.
		assertEquals(2, box.getItemCount());
		assertEquals("chimaera-02", box.getSelectedItem());
		assertEquals(1, JniAdeptDepp.makeDeviceComboBox(null, null, "benchio").getItemCount());
	}

	@Test
	public void devicePreferencesAreTheNodeTheCallersHardwareIdNames ()
	{
		JniAdeptDepp.importHardware(STUB_URL);
		// The slot1 node under this class's package names bench-03, and getDevicePreferences
		// follows that name into Hardware/Xilinx.
		Preferences.userNodeForPackage(HardwareTest.class).node("slot1").put("hardwareId", "bench-03");
		Preferences prefs = JniAdeptDepp.getDevicePreferences(HardwareTest.class, "slot1");
		assertEquals("/Hardware/Xilinx/bench-03", prefs.absolutePath());
		assertEquals("benchio", prefs.get("typeName", null));
	}
}
