/*
 * A single shared Swing window that shows whatever DebugManager prints, runs typed commands
 * through DebugManager.exec, and can save its text to a file. Bytes written to the registered
 * PrintStream pass through DbgOutputStream into ScrollerWriter.output, which appends to the text
 * area under a lock on it and raises a flag. ScrollerDispatcher polls that flag every SCROLL_TIMER
 * ms and queues ScrollerWriter.run on the event thread, which trims old lines past hiWater and
 * scrolls to the end. Window bounds, buffer size and the boot-debug flag are kept in Preferences,
 * and dispose clears the singleton so the next instance() call builds a new window.
 */
package sellatix.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;

public class DebugWindow
extends    JFrame
implements ActionListener, WindowListener, MouseListener
{
	/**
	 * Wraps a DbgOutputStream and is registered with DebugManager in the constructor, so anything
	 * it prints lands in the text area.
	 */
	private PrintStream writer;
	private DebugManager dbm;
	private JTextArea area = new JTextArea(20,80);
	private JComboBox     input   = new JComboBox();
	private JCheckBox     addDiagCB = new JCheckBox("Add Diagnostic Dump");
	private JCheckBox     addExceptCB = new JCheckBox("Add Exceptions Dump");
	private ComboBoxEditor editor = input.getEditor();
	private JButton clearButton = new JButton("Clear");
	private JButton saveButton  = new JButton("Save...");
	/**
	 * Shared by the output path on any thread and the event-thread update, and coordinated through
	 * the lock on area.
	 */
	private ScrollerWriter sw = new ScrollerWriter();
	private ScrollerDispatcher scrollerd = new ScrollerDispatcher();
	/**
	 * Line count above which ScrollerWriter.run trims the text; setBufferSize keeps it at least
	 * MIN_HIWATER.
	 */
	private int hiWater;
	private JPopupMenu      popup = new JPopupMenu();
	private JMenuItem       itemBufferSize = new JMenuItem("");
	private JMenuItem       itemMore = new JMenuItem("Double buffer size");
	private JMenuItem       itemLess = new JMenuItem("Half buffer size");
	private JCheckBoxMenuItem itemBootDB;
	private JCheckBoxMenuItem itemScroll = new JCheckBoxMenuItem("Auto Scroll",true);

	private static String debugWindowName = "CTC Debug Window";
	private static final String BOOT_DEBUG_NAME = "boot.debug.name";
	private static DebugWindow _instance;
	private static final String PREF_CTC      = "ctc.dbgwin";
	private static final String PREF_PATH     = "ctc";
	private static final String PREF_BOOT_DEBUG = "boot.debug";
	private static final String PREF_X        = "x";
	private static final int    DEFAULT_X     = 20;
	private static final String PREF_Y        = "y";
	private static final int    DEFAULT_Y     = 20;
	private static final String PREF_W        = "w";
	private static final int    DEFAULT_W     = 640;
	private static final String PREF_H        = "h";
	private static final int    DEFAULT_H     = 425;
	private static final String PREF_HIWATER  = "hiwater";
	private static final int    DEFAULT_HIWATER = 32000;
	private static final int    MIN_HIWATER = 1000;
	private static final int    SCROLL_TIMER = 500;


	/**
	 * Registers the output stream before building the layout, loads stored settings and history,
	 * and starts the scroller thread last so it only sees fully built components.
	 */
	private DebugWindow(final String name)
	{
		super(name);
		
		dbm = DebugManager.instance();
		
		writer = new PrintStream(new DbgOutputStream());
		dbm.addPrintStream(writer);
	
		Container c = getContentPane();
	
		JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE); 
	
		c.setLayout(new BorderLayout());
		c.add(scrollPane);
		c.add(input, BorderLayout.NORTH);
		
		area.setEditable(false);
		input.setEditable(true);
		
		Box box = Box.createHorizontalBox();
		box.add(new JLabel("Save Options: "));
		box.add(addDiagCB);
		box.add(addExceptCB);
		box.add(Box.createHorizontalGlue());
		box.add(saveButton);
		box.add(Box.createVerticalStrut(40));
		box.add(clearButton);
		box.add(Box.createHorizontalGlue());
		c.add(box, BorderLayout.SOUTH);
		clearButton.addActionListener(this);
		saveButton.addActionListener(this);
	
		area.setFont(new Font("Monospaced",Font.PLAIN,12));
	
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(this);
		// Pressing Enter in the combo's editor fires actionPerformed with the editor component as
		// source, which is the command path.
		editor.addActionListener(this);
		
		// set the text area color to light blue
		area.setBackground(new Color(240,240,255));
		
		Preferences prefs = Preferences.instance();
		// This local shadows the field; setBufferSize clamps the value and stores it in the field.
		int hiWater = prefs.getInt(PREF_CTC, PREF_HIWATER, DEFAULT_HIWATER);
		setBufferSize(hiWater);
		boolean bootDbg = prefs.getBoolean(PREF_PATH, PREF_BOOT_DEBUG, false);
		// Built here rather than at its declaration because its initial check state comes from the
		// stored boot-debug preference.
		itemBootDB = new JCheckBoxMenuItem("Boot Debug", bootDbg);
		addMenuItem(itemBufferSize);
		popup.addSeparator();
		addMenuItem(itemScroll);
		addMenuItem(itemMore);
		addMenuItem(itemLess);
		popup.addSeparator();
		addMenuItem(itemBootDB);
		
		initComboCommand();
		area.addMouseListener(this);
		
		scrollerd.start(); //Start Thread for Scroll
	}

	/**
	 * Each history entry is inserted at index 0, so the order is reversed: a history of a, b, c
	 * shows c, b, a from the top.
	 */
	private void initComboCommand()
	{
		ListIterator li = dbm.loadHistory().listIterator();
		while (li.hasNext())
		{
			String s = (String) li.next();
			input.insertItemAt(s, 0);
		}
	}
	
	private void addMenuItem(JMenuItem item)
	{
		popup.add(item);
		item.addActionListener(this);
	}
	
	/**
	 * Lazily creates the window under the class lock; the title gains " : " and the
	 * boot.debug.name value when that property exists.
	 */
	public static synchronized DebugWindow instance()
	{
		if ( _instance == null )
		{
			String title = debugWindowName;
			if (Preferences.instance().propertyExist(PREF_PATH, BOOT_DEBUG_NAME))
			{
				title += " : " + Preferences.instance().getProperty(PREF_PATH, BOOT_DEBUG_NAME, "");
			}
		
			_instance = new DebugWindow(title);
		}
	
		return _instance;
	}
	
	private void output(final String s)
	{
		sw.output(s);
	}
	
	private void output(final char c)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(c);
	
		output(sb.toString());
	}

	/**
	 * The byte range is decoded with the platform default charset.
	 */
	private void output(final byte buf[], final int pos, final int len)
	{
		output(new String(buf, pos, len));
	}
	
	/**
	 * Unregisters the stream first so no more text arrives, stops the scroller loop, and nulls the
	 * singleton so instance() creates a fresh window.
	 */
	public synchronized void dispose()
	{
		dbm.removePrintStream(writer);
		scrollerd.dispose();
		super.dispose();
		_instance = null;
	}

	public static void main(String a[])
	{
		DebugWindow.instance().display();
	}

	/**
	 * Raises any value below MIN_HIWATER to it; halving 1500 gives 750, which becomes 1000. The
	 * menu label is refreshed to match.
	 */
	private void setBufferSize(int hiWater)
	{
		if (hiWater < MIN_HIWATER)
			hiWater = MIN_HIWATER;
		
		this.hiWater = hiWater;
		itemBufferSize.setText("Max Buffer Size=" + this.hiWater + " lines");
	}
	
	/**
	 * pack runs first so getSize holds the preferred size, which is used when a stored width or
	 * height is 0. A failure while reading preferences is ignored and the window still shows at
	 * its packed size.
	 */
	public void display()
	{
		pack();
	
		try
		{
			// set the x, y, and width and height of the debug window
			Preferences prefs = Preferences.instance();
			int x = prefs.getInt(PREF_CTC, PREF_X, DEFAULT_X);
			int y = prefs.getInt(PREF_CTC, PREF_Y, DEFAULT_Y);
			int w = prefs.getInt(PREF_CTC, PREF_W, DEFAULT_W);
			int h = prefs.getInt(PREF_CTC, PREF_H, DEFAULT_H);
			Dimension size = getSize();
			if (w == 0)
				w = size.width;
			if (h == 0)
				h = size.height;
			setBounds(x, y, w, h);
		}
		catch (Exception e) { }

		show();
	}
	
	/**
	 * For a command, it is added to the top of the history unless it equals the current top item,
	 * so repeating the same command adds no new entry. The editor is then cleared, the command is
	 * echoed, and it is executed. Every branch ends by returning focus to the input.
	 */
	public void actionPerformed(final ActionEvent e)
	{
		Object source = e.getSource();
		
		if ( source == editor.getEditorComponent() )
		{
			String cmd = (String) editor.getItem();
			
			String last = (String)input.getItemAt(0);
			if (last==null || !last.equals(cmd))
			{
				input.insertItemAt(cmd,0);
				input.setSelectedIndex(0);
			}
			editor.setItem("");
			
			output(cmd+"\n");
			dbm.exec(cmd);
		}
		else if ( source == clearButton )
		{
			// Held so clearing cannot interleave with an append or a trim.
			synchronized(area) {
			
				area.setText("");
			}
		}
		else if ( source == saveButton )
		{
			save();
		}
		else if (source == itemMore)
		{
			setBufferSize(hiWater*2);
		}
		else if (source == itemLess)
		{
			setBufferSize(hiWater/2);
		}
		else if (source == itemBootDB)
		{
			Preferences.instance().setBoolean(PREF_PATH, PREF_BOOT_DEBUG, itemBootDB.isSelected());
			store();
		}
		
		input.requestFocus();
	}

	/**
	 * Unbuffered: each write goes straight to the text area's append path.
	 */
	class DbgOutputStream extends OutputStream
	{
		public void write(int b)
		throws java.io.IOException
		{
			output((char)b);
		}
	
		public void write(byte b[], int pos, int len)
		throws java.io.IOException
		{
			output(b, pos, len);
		}
	}
	
	/**
	*  Called once after the window is opened, so that we can set focus on
	*  input, such that the user can begin entering commands immediately.
	*/
	public void windowOpened(WindowEvent e)	{ input.requestFocus(); }

	/**
	*  Called just before the window is about to be closed.
	*/
	public void windowClosing(WindowEvent e) { }
	
	/**
	*  Called after the window has been closed.
	*/
	public void windowClosed(WindowEvent e)
	{
		// save the current x, y, width, and height of the debug window
		Preferences prefs = Preferences.instance();
		// With DISPOSE_ON_CLOSE this runs after the window is disposed. It saves the bounds and
		// buffer size and writes the preferences out.
		Rectangle r = getBounds();
		prefs.setInt(PREF_CTC, PREF_X, r.x);
		prefs.setInt(PREF_CTC, PREF_Y, r.y);
		prefs.setInt(PREF_CTC, PREF_W, r.width);
		prefs.setInt(PREF_CTC, PREF_H, r.height);
		prefs.setInt(PREF_CTC, PREF_HIWATER, hiWater);
		store();
	}
	
	/**
	 * An I/O failure is printed through DebugManager and not passed to the caller.
	 */
	private void store()
	{
		try { Preferences.instance().store(); }
		catch (IOException e) { DebugManager.printStackTrace(e); }
	}
	
	public void windowIconified(WindowEvent e) { }
	
	public void windowDeiconified(WindowEvent e) { }
	
	/**
	*  Called immediately after windowOpened, and each time the window is selected
	*  from the application's menu system.  Ensure that the cursor is placed in
	*  the input control, such that the user can begin entering commands
	*  immediately.
	*/
	public void windowActivated(WindowEvent e)
	{
		input.requestFocus();
	}
	
	public void windowDeactivated(WindowEvent e) { }
	
	public PrintStream getWriter()
	{
		return writer;
	}

	private void save()
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
			return;
		File selFile = chooser.getSelectedFile();
		final String filePath = chooser.getSelectedFile().getAbsolutePath();
		try
		{
			// Closes the chooser's dialog before any option dialog is shown.
			Container con = chooser.getTopLevelAncestor();
			if (con instanceof JDialog)
			{
				JDialog d = (JDialog)con;
				if (d!=null)
				{
					d.getContentPane().removeAll();
					d.dispose();
				}
			}
		}
		catch (Exception e)
		{}
		
		// option index 2 ("Cancel") is the default; for a new file it means overwrite
		int option = JOptionPane.CANCEL_OPTION;
		
		// showOptionDialog returns the chosen index: Overwrite 0 (YES_OPTION), Append 1
		// (NO_OPTION), Cancel 2 (CANCEL_OPTION), or CLOSED_OPTION when the dialog is dismissed.
		if (selFile.exists())
		{
			String opMsg = "File " + filePath + " already exists.\n" +
				"Do you want to replace it?";
			Object options[] = {"Overwrite", "Append", "Cancel"};
			option = JOptionPane.showOptionDialog(this, opMsg,
				"Saving Debug Log", 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[2]);		
			if (option==JOptionPane.CANCEL_OPTION || option==JOptionPane.CLOSED_OPTION)
				return;
		}
		
		PrintStream fos = null;
		try
		{
			// Only Append (index 1) opens in append mode; Overwrite and the new-file default
			// truncate.
			if (option==JOptionPane.NO_OPTION)
				fos = new PrintStream(new FileOutputStream(filePath, true));
			else
				fos = new PrintStream(new FileOutputStream(filePath, false));
				
			SimpleDateFormat formatter
				= new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
			long now = System.currentTimeMillis();
			String currentTime = formatter.format(new Date(now));
			fos.println("######################################");
			fos.println("#   "+currentTime+"              #");
			fos.println("######################################");
			
			// Swaps the window's stream for the file stream so the diagnostic and exception dumps
			// go to the file instead of the window; the swap is reversed below.
			dbm.removePrintStream(writer);
			dbm.addPrintStream(fos, false);
			
			if (addDiagCB.isSelected())
			{
				dbm.getRoot().dumpVitalMessages();
				dbm.getRoot().dumpDiag();
			}
			if (addExceptCB.isSelected())
			{
				// Exception output to standard out is turned off for the dump, and the earlier
				// setting is restored afterwards.
				boolean isExcToSysOut = dbm.getExcToSysOut();
				if (isExcToSysOut)
					dbm.setExcToSysOut(false);
				dbm.getRoot().dumpExceptions();
				dbm.setExcToSysOut(isExcToSysOut);
			}

			// The window text is read under the lock after the dumps, so the file holds the
			// header, then the dumps, then the window contents.
			synchronized(area){
			
				String line = area.getText();
				fos.println(line);
			}
			fos.flush();
			
			dbm.removePrintStream(fos);
			dbm.addPrintStream(writer, false);
	
		}

		catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog( this, "Unable to save to "+
                filePath+"\n"+e.getMessage(),"Error Saving",
                JOptionPane.ERROR_MESSAGE); 
              
			DebugManager.printStackTrace(e);
			return;
		}
		finally
		{
			// Closes the file stream on both the success and the error path.
			if (fos!=null)
				fos.close();
		}
	
	}
	
	/**
	 * Wakes every SCROLL_TIMER ms to pass any pending scroll request to the event thread.
	 * Interrupts are ignored, and the loop ends on the first check after dispose sets the flag.
	 */
	class ScrollerDispatcher extends Thread
	{
		private volatile boolean disposed = false;
		ScrollerDispatcher() { super("DebugWindow-Scroller"); }
		
		public void run()
		{
			while (!disposed)
			{
				try {sleep(SCROLL_TIMER);}
				catch (InterruptedException ie) {}
				sw.forceScroll();
			}
		}

		void dispose()
		{
			disposed = true;
		}
	}

	/**
	 * Batches output: writes from any thread only append and set scrollRequest. forceScroll posts
	 * this Runnable at most once until run clears invokeLaterQueued, so many writes cause at most
	 * one trim-and-scroll per tick.
	 */
	class ScrollerWriter implements Runnable
	{
		private Rectangle visible = new Rectangle(1,1);
		private boolean invokeLaterQueued = false;
		private boolean scrollRequest = false;

		void forceScroll()
		{
			if(scrollRequest)
			{
				if(!invokeLaterQueued) 
				{
					invokeLaterQueued = true;
					SwingUtilities.invokeLater(this); 
				}
				scrollRequest = false;
			}
		}

		void output(final String s)
		{
			synchronized(area) {
			
				area.append(s);
			}
			
			scrollRequest = true;
		}

		public void run()
		{
			synchronized (area)
			{
				if(area.getLineCount() > hiWater)
				{
					try {
						int p = area.getLineEndOffset(hiWater / 2);
						area.replaceRange("--- cut ---\n", 0, p);
						
					}  catch (BadLocationException ble) { }
				}
				if(itemScroll.isSelected())
				{
					// Scrolls a 1x1 rectangle at the area's bottom edge into view, which shows the
					// newest text.
					visible.setLocation(0, area.getHeight()-1);
					area.scrollRectToVisible(visible);
				}
			}
			// Cleared after the work is done so forceScroll can queue the next update.
			invokeLaterQueued = false;
		}

	}
	
	/*==========================================================================
	MouseListener Interface Implementations
	==========================================================================*/
	public void mouseClicked(MouseEvent e)
	{
		displayPopup(e);
	}
	
	public void mousePressed(MouseEvent e)
	{
		displayPopup(e);
	}
	
	public void mouseReleased(MouseEvent e)
	{
		displayPopup(e);
	}
	
	public void mouseEntered(MouseEvent e) { }
	
	public void mouseExited(MouseEvent e) { }
	
	private void displayPopup(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			// Shows the menu at the click point inside the text area.
			popup.show(area, e.getX(), e.getY());
		}
	}
}
