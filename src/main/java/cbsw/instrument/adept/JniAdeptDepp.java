/*
 * Binds Java to a native library with three groups of static calls: device manager, JTAG and DEPP
 * register access. Each instance wraps one named device, with a Swing timer that can open it again
 * and again. All DEPP and manager calls made through instance methods are serialized by one static
 * lock shared across instances. On top of the raw calls it offers two register protocols: a
 * four-byte length and address header streamed to a single port, and an address set through two
 * registers before data moves through a third. Static helpers import hardware settings into the
 * Preferences store and build menus, combo boxes and dialogs that list the devices stored there.
 */
package cbsw.instrument.adept;

import cbsw.TapBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class JniAdeptDepp {
	
	/**
	 * Replaced by each successful getBytes and read by both getByteArray methods.
	 */
	private BitSet regBits = new BitSet(2048); // reusable container for putting bytes into
	private static ReentrantLock djtgLock = new ReentrantLock();
	/**
	 * Static, so one lock covers every instance and thread; being reentrant, a thread holding it
	 * through lock() can still call the methods below.
	 */
	private static ReentrantLock deppLock = new ReentrantLock();
	
	static {
		// Runs once when the class is first used; if the library cannot be loaded the class fails
		// to initialize and no native method can be used.
		System.loadLibrary("JniAdeptDepp");
	}
	
	/**
	 * Add the hardware import and enumeration items to a menu
	 * @param menu
	 */
	public static void addMenuItems (JMenu menu) {
		
		JMenuItem menuItem1 = new JMenuItem("Import hardware...");
		menuItem1.addActionListener(importHWAL);
		menu.add(menuItem1);
		
		JMenuItem menuItem2 = new JMenuItem("Enumerate");
		menuItem2.addActionListener(enumerateAL);
		menu.add(menuItem2);
		
		return;
	}
	
	/**
	 * Implementation for dmgr methods.
	 */
	public static class dmgr {
		
		/**
		 * open returns 1 on success, as checked in open(); getLastError with its name and
		 * description lookups supply the fields of DeppException.
		 */
		public	static native int	open(String deviceName);
		public	static native int	close();
		public 	static native int 	enumerate();
		public 	static native String getEnumeratedDevice (int index);
		public static native String getCapabilities(int index);
		
		public static native int getLastError ();
		public static native String getLastErrorName (int errorCode);
		public static native String getLastErrorDescription (int errorCode);		
		
	}

	/**
	 * Implementation for djtg methods.
	 */
	public static class djtg {

		
		public	static native boolean	enable();
		public	static native boolean	disable();
		
		public	static native String	getProperties(int paramId);
		
		/**
		 * packAndGo passes the packed TMS/TDI buffer here; the overload with tdo fills that array
		 * with the bits read back.
		 */
		public	static native boolean	putTmsTdi(int nbits, byte[] tms, byte[] tdo);
		public	static native boolean	putTmsTdi(int nbits, byte[] tms);
		public	static native boolean	putTms(int nbits, byte[] tms, byte[] tdo, boolean addTrailingClock);
		public	static native boolean	putTms(int nbits, byte[] tms, boolean addTrailingClock);
		public	static native boolean	putTdi(int nbits, byte[] tdi, byte[] tdo, boolean addTrailingClock);
		public	static native boolean	putTdi(int nbits, byte[] tdi, boolean addTrailingClock);
		public	static native boolean	clock(boolean tms, boolean tdi, int nbits);
		
		
		/**
		 * Returns null for an empty tap, when readTDO is false, and when the native call fails;
		 * only a successful read returns the TDO bytes.
		 */
		public static byte[] packAndGo (TapBuilder tap, boolean readTDO) {
			
			int nbits = tap.length();
			if (nbits < 1) return null;
			tap.show();
			ByteBuffer tmsTdo = tap.tmsTdoToByteBuffer();
			tap.setDebug(false);
			byte[] tdo = null ;

			boolean okay;
			if (readTDO) {
				// The TDO array is half the size of the outgoing buffer, e.g. a 16-byte buffer
				// gives 8 TDO bytes.
				tdo = new byte[tmsTdo.capacity()/2];
				okay = djtg.putTmsTdi(nbits, tmsTdo.array(), tdo);
			}
			else {
				okay = djtg.putTmsTdi(nbits, tmsTdo.array());
			}
			if (!okay) System.err.println("JniAdeptDepp.djtg.packAndGo(): putTmsTdi() failed.");
			
			return okay ? tdo : null;
		}		
	}
	
	public static class depp {
		
		public	static native int		enable();
		public	static native int	disable();		
		
		/**
		 * getSet reads one byte per address listed in idx; putSet takes address/data pairs as
		 * built by put(byte, byte); the Repeat forms stream a whole buffer to or from one address.
		 */
		public	static native int	getSet(byte[] idx, byte[] data);
		public	static native int	getRepeat(byte idx, byte[] buf);
		public	static native int	putSet(byte[] idxDat);
		public	static native int	putRepeat(byte idx, byte[] buf);
	
	}

	/**
	 * Inner class, so it is created inside instance methods; its constructor reads the native
	 * last-error state, so it is built right after the failing call while the lock is still held
	 * and no other locked call can run in between.
	 */
	public class DeppException extends Exception {

		int code;
		String name;
		String description;
		
		public DeppException()
		{
			code = JniAdeptDepp.dmgr.getLastError();
			name = JniAdeptDepp.dmgr.getLastErrorName(code);
			description = JniAdeptDepp.dmgr.getLastErrorDescription(code);
		}
		
		public int getCode() { return code; }
		public String getName() { return name; }
		public String getDescription() { return description; }
	};
		
	public boolean OK ()
	{
		return true;
	}
	public static void showEnumeratedDevices ()
	{
		// enumerate returns the device count; with zero the loop is skipped and only the message
		// is printed.
		int devCount = JniAdeptDepp.dmgr.enumerate();
		if (devCount == 0) System.out.println("JniAdeptDepp.showEnumeratedDevices(): No devices found.");
		for (int i=0; i<devCount; i++)
			System.out.println(dmgr.getEnumeratedDevice(i));
		return;
	}
	
    /**
     * Each tick closes and then opens the device, so while connect() is running the link is
     * rebuilt every second; a failed open is only printed and the timer keeps going.
     */
    ActionListener timerAL = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
        	try {
        		close();
        		open();
        	} catch (DeppException e2) {
        		System.out.println("JniAdeptDepp.timerAL(): Exception opening " + deviceString);
        	}      	
        } 
    };

 
    private String deviceString;
    
    public JniAdeptDepp (String deviceString) {
    	this.deviceString = deviceString;
        // An initial delay of zero makes the first open happen at once; coalescing merges ticks
        // that pile up while a handler is slow.
        timer = new Timer(1000, timerAL);
        timer.setInitialDelay(0);
        timer.setCoalesce(true);
    }
    
    public JniAdeptDepp (String deviceString, ActionListener connectionAL) {
    	this.deviceString = deviceString;
        // Here the caller's listener runs on each tick instead of the close and open cycle.
        timer = new Timer(1000, connectionAL);
        timer.setInitialDelay(0);
        timer.setCoalesce(true);
    }
    
    private Timer timer;
    public void connect () {
    	timer.start();
    }
    public void disconnect () {
    	// The timer stops before close, so no later tick opens the device again.
    	timer.stop();
    	close();
    }

    
	/**
	 * Exposes the shared lock so a caller can group several calls into one held section.
	 */
	public void lock () {deppLock.lock();}
	public void unlock () {deppLock.unlock();}

	public void open () throws DeppException {
		try {
			deppLock.lock();
			if (dmgr.open(deviceString) != 1) 
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}

	}
	
	public void close () {
		try {
			deppLock.lock();
			dmgr.close();
		} finally {
			deppLock.unlock();
		}
		
	}
	
	public void get (byte adr, byte[] buf) throws DeppException {
		try {
			deppLock.lock();
			byte[] adrarr = new byte[1];
			// Wraps the single address in a one-element list, so getSet reads just that register
			// into buf.
			adrarr[0] = adr;
			if (depp.getSet(adrarr, buf) != 1) 
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	public void get (byte[] idx_buf, byte[] rdat) throws DeppException {
		try {
			deppLock.lock();
			if (depp.getSet(idx_buf, rdat) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	public void put (byte adr, byte data) throws DeppException {
		try {
			deppLock.lock();
			byte[] adrdat = new byte[2];
			adrdat[0] = adr;
			adrdat[1] = data;
			if (depp.putSet(adrdat) != 1) 
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}
	
	public void put (byte[] idx_buf) throws DeppException {
		try {
			deppLock.lock();
			if (depp.putSet(idx_buf) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}

	}

	/**
	 * Bytes 0 to 3 are left for the header written by the array put; data goes low byte first,
	 * e.g. 0x12345678 is stored as 78 56 34 12 in bytes 4 to 7.
	 */
	public void put (int baseAdr, int csrAdr, int data) throws DeppException {
		byte[] bytes = new byte[8];
		bytes[4] = (byte) (data & 0xFF);
		bytes[5] = (byte) ((data >> 8) & 0xFF);
		bytes[6] = (byte) ((data >> 16) & 0xFF);
		bytes[7] = (byte) ((data >> 24) & 0xFF);
		try { put (baseAdr, csrAdr, bytes); }
		catch (DeppException e) { throw e; };		
	}
	
	public void put (int baseAdr, int csrAdr, short data) throws DeppException {
		byte[] bytes = new byte[6];
		bytes[4] = (byte) (data & 0xFF);
		bytes[5] = (byte) ((data >> 8) & 0xFF);
		try { put (baseAdr, csrAdr, bytes); }
		catch (DeppException e) { throw e; };		
	}
	
	public void put (int baseAdr, int csrAdr, byte data) throws DeppException {
		byte[] bytes = new byte[5];
		bytes[4] = data;
		try { put (baseAdr, csrAdr, bytes); }
		catch (DeppException e) { throw e; };		
	}
	

	/**
	 * Writes a four-byte header into idx_buf: stack as a 16-bit value, then num in 15 bits with
	 * bit 15 as the auto-increment flag, e.g. num 0x1234 with autoIncrement gives bytes 34 92. The
	 * caller puts the payload from index 4, and the whole buffer is streamed to the base address.
	 */
	public void push (int baseAdr, int stack, int num, byte[] idx_buf, boolean autoIncrement) throws DeppException {
		idx_buf[0] = (byte) (stack & 0xFF);
		idx_buf[1] = (byte) ((stack >> 8) & 0xFF);
		idx_buf[2] = (byte) (num & 0xFF);
		idx_buf[3] = (byte) ((num >> 8) & 0x7F);
		if (autoIncrement) idx_buf[3] |= 0x80;
		try { push ((byte) (baseAdr & 0xFF), idx_buf); }
		catch (DeppException e) { throw e; };
	}
	
	public void push (byte adr, byte[] buf) throws DeppException {
		try {
			deppLock.lock();
			if (depp.putRepeat(adr, buf) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}
	
	public void pop (byte adr, byte[] rdat) throws DeppException {
		try { 
			deppLock.lock();
			if (depp.getRepeat(adr, rdat) != 1)
					throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}
	
	//	register write: set the CSR address, then stream the data bytes
	public void putBytes (int baseAdr, int csrAdr, byte[] buf) throws DeppException {
		// Address set-up for a two-step register write: the CSR low byte goes to baseAdr and the
		// high byte to baseAdr+1, e.g. baseAdr 0x10 and csrAdr 0x0123 give pairs (10,23) and
		// (11,01).
		byte[] adrdat = new byte[4];
		adrdat[0] = (byte) (baseAdr & 0xFF);
		adrdat[1] = (byte) (csrAdr & 0xFF);
		adrdat[2] = (byte) ((baseAdr + 1) & 0xFF);
		adrdat[3] = (byte) ((csrAdr >> 8) & 0xFF);
	
		// The address set-up and the data stream to baseAdr+2 happen under one hold of the lock,
		// so another thread cannot change the address between them.
		try {
			deppLock.lock();
			if (depp.putSet(adrdat) != 1)
				throw new DeppException();
			if (depp.putRepeat((byte) ((baseAdr + 2) & 0xFF), buf) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	//	multiple byte register write
	
	public void put (int baseAdr, int csrAdr, byte[] buf) throws DeppException {
		int p = 0;
		// The length counts only the payload after the header, e.g. a 12-byte buf carries n = 8
		// written as 08 00; buf needs at least four bytes.
		int n = buf.length - 4;
		buf[p++] = (byte) (n & 0xFF);
		buf[p++] = (byte) ((n >> 8) & 0xFF);
		buf[p++] = (byte) (csrAdr & 0xFF);						//	Low-byte of CSR address
		buf[p++] = (byte) ((csrAdr >> 8) & 0xFF);  	//	High-byte of CSR address

		try { 
			deppLock.lock();
			// The header and payload go out as one stream to the single base port.
			if (depp.putRepeat((byte) (baseAdr & 0xFF), buf) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	public void put (int baseAdr, ByteBuffer byteBuffer) throws DeppException {
		try { 
			deppLock.lock();		
			// Sends the whole backing array whatever the buffer's position and limit are, so the
			// buffer must be backed by an array.
			if (depp.putRepeat((byte) (baseAdr & 0xFF), byteBuffer.array()) != 1)
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	//	register read: set the CSR address, then read the data bytes

	public void getBytes (int baseAdr, int csrAdr, byte[] regBuffer) throws DeppException {
		// Sets the CSR address through baseAdr and baseAdr+1, just as putBytes does, before
		// reading from the data register at baseAdr+2.
		byte[] adrdat = new byte[4];		
		adrdat[0] = (byte) (baseAdr & 0xFF);
		adrdat[1] = (byte) (csrAdr & 0xFF);
		adrdat[2] = (byte) ((baseAdr + 1) & 0xFF);
		adrdat[3] = (byte) ((csrAdr >> 8) & 0xFF);
		
		try {
			deppLock.lock();
			if (depp.putSet(adrdat) != 1)
				throw new DeppException();
				
			if (depp.getRepeat((byte) ((baseAdr + 2) & 0xFF), regBuffer) != 1) 
				throw new DeppException();
			// Keeps a bit view of the bytes just read for getByteArray to use.
			regBits = BitSet.valueOf(regBuffer);
		} finally {
			deppLock.unlock();
		}
	}
	
	// variable field length read

	public void get (int baseAdr, int csrAdr, byte[] buf) throws DeppException {
		byte[] header = new byte[4];
		int p = 0;
		// Unlike the header written by put, this length is the full buf length, since only the
		// bytes to be read back are counted.
		int n = buf.length;
		header[p++] = (byte) (n & 0xFF);
		header[p++] = (byte) ((n >> 8) & 0xFF);
		header[p++] = (byte) (csrAdr & 0xFF);     	//	low-byte of address
		header[p++] = (byte) ((csrAdr >> 8) & 0xFF);	//	high-byte of address

		try { 
			deppLock.lock();

			// Writing the header and reading the reply both use the base port and stay under one
			// hold of the lock, so no other thread's request can come between them.
			if (depp.putRepeat((byte) (baseAdr & 0xFF), header) != 1) 		//	write 4 header bytes (length, address)
				throw new DeppException();
			if (depp.getRepeat((byte) (baseAdr & 0xFF), buf) != 1)		//	read n data bytes
				throw new DeppException();
		} finally {
			deppLock.unlock();
		}
	}

	/**
	 * Return ByteArray of specified length from regbits
	 * 
	 * @param nBytes
	 * @return byte array of length nBytes
	 */
	public byte[] getByteArray (int nBytes) {
		byte[] buf = new byte[nBytes];
		// toByteArray drops trailing zero bytes, so fewer bytes than were read may be copied and
		// the rest of buf stays zero; nBytes must be at least that trimmed length, or arraycopy
		// throws.
		System.arraycopy(regBits.toByteArray(), 0, buf, 0, regBits.toByteArray().length);
		return buf;
	}
	public byte[] getByteArray (int nBytes, int index) {
		byte[] buf = new byte[nBytes];
		int maxBytes = regBits.toByteArray().length;
		if (maxBytes < index) return buf; // all zeros
		// Copies at most what is left past index, e.g. with 6 stored bytes, nBytes 4 and index 4
		// it copies 2 bytes and the other 2 stay zero.
		int copyLength = maxBytes < nBytes + index ? maxBytes - index : nBytes;
		System.arraycopy(regBits.toByteArray(), index, buf, 0, copyLength);
		return buf;
	}
	
	public static void importHardware (String dataSrcURL) {
		
		System.out.println("JniAdeptDepp.importHardware(): Importing " + dataSrcURL);

        InputStream is;

		// The stream is closed in the finally block even when the import fails; the EOFException
		// handler sits before IOException because EOFException is a subclass of it.
		try {

			URL url = new URL(dataSrcURL);			
			if (url == null) {
				System.err.println("Error forming data source URL: " + dataSrcURL);
				return;
			}
						
			is = url.openStream();
			try {
				Preferences.importPreferences(is);
			} finally { is.close(); }

        } catch (MalformedURLException e) {
            System.err.println("Warning: " + e.getMessage());
        } catch (EOFException e) {
            System.err.println("End of file");
        } catch (IOException e) {
            System.err.println("Warning: " + e.getMessage());
        } catch (InvalidPreferencesFormatException e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * ActionListener to import preferences from remote data source.
	 * 
	 */
	static ActionListener importHWAL = new ActionListener () {
		public void actionPerformed(ActionEvent e) {
			// The system property cbsw.hardwareURL overrides the built-in default address.
			importHardware(System.getProperty("cbsw.hardwareURL", "http://hardware.example/xml/XilinxHardwarePrefs.xml"));
		}
	};
	
	//
	// Debug
	//
	
	static ActionListener enumerateAL = new ActionListener () {
		public void actionPerformed(ActionEvent e) {
			JniAdeptDepp.showEnumeratedDevices();
		}
	};

	
	/**
	 * Return a JMenu titled className with an entry for each
	 * hardware Id, i.e. each subnode of the Hardware/Xilinx preferences node.
	 * 
	 * @param className
	 * @return menu with an entry for each hardware Id
	 */
	public static JMenu makeDeviceMenu (String className, ActionListener al) {
		
        JMenu menu = new JMenu(className);

        try {        
            Preferences root = Preferences.userRoot();
            // Each child node of the hardware preferences node becomes one menu item; all items
            // share al, which can tell them apart by the item's text, its default action command.
            Preferences classPref = root.node("Hardware/Xilinx");
            
			String[] deviceList = classPref.childrenNames();
			for (String deviceName : deviceList) {
				JMenuItem menuItem = new JMenuItem(deviceName);
				menuItem.addActionListener(al);
				menu.add(menuItem);
			}
			
		} catch (BackingStoreException e) {}
	
		return menu;
		
	}
	
	/**
	 * Pop-up device selection panel
	 * 
	 * @param className
	 * @return selected hardware Id, or null if none
	 */
	
	public static String selectDevice (String className) {
		
		ArrayList<String> deviceList = new ArrayList<String>();
		
		// A null className falls back to a built-in type name, which is also used for hardware
		// nodes that have no typeName key.
		if (className == null) className = "chimaera2v3";
		
        try {        
            Preferences root = Preferences.userRoot();
            Preferences classPref = root.node("Hardware/Xilinx");
            
			String[] hwIdList = classPref.childrenNames();
			for (String hwId : hwIdList) {
				String name = root.node("Hardware/Xilinx").node(hwId).get("typeName", "chimaera2v3");
				if (name.equals(className)) deviceList.add(hwId);
			}
			
		} catch (BackingStoreException e) {}
		
		Object[] list = deviceList.toArray();
		// With no matching hardware, no dialog is shown; a cancelled dialog also gives null.
		if (list.length < 1) return null;
		return (String) JOptionPane.showInputDialog (null, "Select hardware", "EC tester", JOptionPane.QUESTION_MESSAGE, null, list, list[0]);
	}
	
	public static String [] selectConnectedDevice () {

		ArrayList<String> deviceList = new ArrayList<String>();
		
		int nDevices = JniAdeptDepp.dmgr.enumerate();
		
		for (int i=0; i<nDevices; i++) {
			String deviceDescription = JniAdeptDepp.dmgr.getEnumeratedDevice(i);
			deviceList.add(deviceDescription);
		}
		
		Object[] list = deviceList.toArray();
		if (list.length < 1) return null;
		String selected = (String) JOptionPane.showInputDialog (null, "Select hardware", "Enumerated devices", JOptionPane.QUESTION_MESSAGE, null, list, list[0]);
		if (selected == null) return null;
		// The chosen entry must contain exactly one slash; its two halves are returned, and any
		// other shape gives null.
		String[] parts = selected.split("/");
		if (parts.length != 2) return null;
		return parts;
	}

	public static JComboBox<String> makeDeviceComboBox (String selectedItem, ActionListener al, String className) {
		
		if (className == null) className = "chimaera2v3";
		
		JComboBox<String> deviceComboBox = new JComboBox<String>(); // combo box containing all potential devices
		if (al != null) deviceComboBox.addActionListener(al);

        try {        
            Preferences root = Preferences.userRoot();
            Preferences classPref = root.node("Hardware/Xilinx");
            
			String[] hwIdList = classPref.childrenNames();
			for (String hwId : hwIdList) {
				String name = root.node("Hardware/Xilinx").node(hwId).get("typeName", "chimaera2v3");
				if (name.equals(className)) {
					deviceComboBox.addItem(hwId);
					// The entry is selected only when it matches selectedItem; otherwise the combo
					// box keeps its default choice, the first item added.
					if (hwId.equals(selectedItem)) deviceComboBox.setSelectedItem(hwId);					
				}
			}
			
		} catch (BackingStoreException e) {}
		
		return deviceComboBox;

	}
	
	public static Preferences getDevicePreferences (Class<?> whoIAm, String hardwareAddress) {
		
		// Two-step lookup: the package preferences of whoIAm, under hardwareAddress, give a
		// hardware id (default "default"), and that id names a node under the shared hardware
		// node.
		String deviceAddress = Preferences.userNodeForPackage(whoIAm).node(hardwareAddress).get("hardwareId", "default");
		Preferences prefs = Preferences.userRoot().node("Hardware/Xilinx").node(deviceAddress);
		
		return prefs;
	}
	
	
}
