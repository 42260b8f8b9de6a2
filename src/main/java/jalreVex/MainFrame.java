/*
 * Builds the Swing window for a stack-machine simulator and drives a Computer instance from a
 * menu. The constructor sizes a full-screen frame and lays out three columns: the source and
 * memory panels hand their painting to the cpu, and the third scrolls the cpu's output component.
 * It then loads a sample program from a jar or the working directory. Menu items carry lower-case
 * action commands that actionPerformed dispatches to handlers, repainting the columns afterwards.
 * Run steps the cpu on a Swing timer until a step returns false, while Step advances it once.
 */
package jalreVex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

// The main class for the application.

public class MainFrame implements ActionListener  {

	Dimension screenDimensions;
	JFrame mainFrame;			// 	The main application window
	JPanel computerScreen;		// 	The content panel of the main window
	/**
	 * The main entry point.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// Swing components should be built on the event dispatch thread, so construction is queued
		// there instead of running on the main thread.
		SwingUtilities.invokeLater(new Runnable() { // Created on the event dispatching thread for safety
			public void run() {
				createAndShowGUI();
			}
		});		
	}
	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	private static void createAndShowGUI() {
		//Make sure we have nice window decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);
		//Create and set up the window.
		new MainFrame();
	}
    /**
     * Field initializers run before the constructor body, so the cpu already exists when
     * createContentPanel asks it for its output component.
     */
    Computer cpu = new Computer();
	JInternalFrame cpuSimulation;

    /**
     * Created lazily by the first Run and then reused, so later Run commands restart the same
     * timer instead of stacking new ones.
     */
    Timer clock;
	MainFrame() {
		// Must be read before createApplicationWindow, which sizes the frame from it.
		screenDimensions = Toolkit.getDefaultToolkit().getScreenSize();

		mainFrame = createApplicationWindow();
		computerScreen =  createContentPanel ();
		mainFrame.setJMenuBar(createMenuBar());	
		mainFrame.getContentPane().add( new JScrollPane(computerScreen) , BorderLayout.CENTER);

		//Display the window.
		mainFrame.setVisible(true);
		// Load the bundled sample program from the jar, falling back to the working directory
	    try (JarFile jar = new JarFile("csci450.jar")) {
            // Any exception here, such as a missing jar or entry, falls through to loading the
            // same file name from the working directory.
            ZipEntry zipfile = jar.getEntry("euclid.vsm");
			cpu.loadStream(jar.getInputStream(zipfile));
        } catch(Exception e) {
			cpu.loadFile(new File("euclid.vsm"));
        }

	}
	JFrame createApplicationWindow () {  
		JFrame frame = new JFrame("CSCI 450 Virtual Stack Machine");
		frame.setBackground(Color.RED);
		frame.setBounds(0,0,screenDimensions.width, screenDimensions.height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return frame;
	}
	JDesktopPane createContentArea ( ) {
		JDesktopPane desktopPane = new JDesktopPane();
		desktopPane.setBackground(Color.ORANGE);
		// Takes 80% of each screen dimension with integer math, so a 1920x1080 screen gives
		// 1536x864.
		desktopPane.setPreferredSize(new Dimension ( screenDimensions.width *8/10 , screenDimensions.height*8/10) );
		desktopPane.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
		return desktopPane;
	}
	JPanel createContentPanel () {
		JScrollPane outputScrollPane = new JScrollPane(cpu.getOutput());
		outputScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// Three side-by-side columns: source, memory, and output
		JPanel memoryPanel = new JPanel() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The panel's own painting only clears the background, and the cpu then draws
				// memory at the panel's current size on every repaint.
				drawMem(g,getWidth(),getHeight());
			} 
		}; 
		JPanel sourcePanel = new JPanel() { public void paintComponent(Graphics g) {
			super.paintComponent(g);
			drawSource(g,getWidth(),getHeight());
		} };

		JPanel panel = new JPanel();

		panel.setLayout(new GridLayout(1,3));

		sourcePanel.setBackground(Color.BLACK);
		memoryPanel.setBackground(Color.BLACK);
		panel.add(sourcePanel);
		panel.add(memoryPanel);
		panel.add(outputScrollPane);
		return panel;
	}
	/**	Code for creating the menu bar	*/
	protected JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Menu");
		menuBar.add(menu);  
		menu.setMnemonic(KeyEvent.VK_M);  
		addMenuItem(menu,"New", KeyEvent.VK_N);
		addMenuItem(menu,"Load", KeyEvent.VK_L);
		addMenuItem(menu,"Run", KeyEvent.VK_R);
		addMenuItem(menu,"Step", KeyEvent.VK_S);
		addMenuItem(menu,"Quit", KeyEvent.VK_Q);

		return menuBar;
	}
	private void addMenuItem ( JMenu menu, String menuString, int mnemonicKey) {
		// The accelerator is Ctrl plus the mnemonic key, so Run gets both Alt-style R and Ctrl+R.
		KeyStroke acceleratorKey = KeyStroke.getKeyStroke(mnemonicKey, KeyEvent.CTRL_MASK);
		JMenuItem menuItem = new JMenuItem(menuString);
		menuItem.setMnemonic(mnemonicKey);  
		menuItem.setAccelerator(acceleratorKey);           
		// The lower-cased label is the command string that actionPerformed matches, so a label
		// change must be mirrored there.
		menuItem.setActionCommand(menuString.toLowerCase()); 
		menuItem.addActionListener(this);
		menu.add( menuItem );
	} 

	public void actionPerformed (ActionEvent menuEvent) {
		String command = menuEvent.getActionCommand();
		if (command.equals("new")	)
			menuNew();
		else if (command.equals("load"))
			menuLoad();  
		else if (command.equals("run"))
			menuRun();
		else if (command.equals("step"))
			menuStep();
		else if (command.equals("quit"))
			menuQuit();
		else menuError();

		// Repainting after every command shows the cpu's new state, for example after a single
		// Step.
		computerScreen.repaint();
	} 
	protected void menuNew() {
		try {
			Runtime.getRuntime().exec("notepad Untitled.vsm");
		} catch (IOException e) {
			e.printStackTrace();

		}
	} 

	protected void menuRun() {
		// With a 333 ms delay the cpu takes about three steps per second, and Swing timer
		// callbacks run on the event dispatch thread alongside the painting.
		if (clock == null )   clock= new Timer (333 , new ActionListener () {
							@Override
							public void actionPerformed(ActionEvent e) {
								// A false return from step stops the timer, which ends the run.
								if (!cpu.step()) clock.stop();
								computerScreen.repaint();

							}});
		clock.start(); }

	protected void menuStep() {
		cpu.step();
	} 

		protected void menuQuit() {
			System.exit(0);  
		}

	/**
	 * One shared chooser is kept so that it opens in the last directory visited.
	 */
	static JFileChooser fc = new JFileChooser();

	public static File openJFileChooser () {

		// Returns null when the dialog is cancelled or closed without approval, so callers must
		// check for null.
		if(fc.showOpenDialog(null) !=  JFileChooser.APPROVE_OPTION) return null;
		File selectedFile = fc.getSelectedFile();
		return selectedFile;

	} // end of openJFileChooser

	
	protected void menuLoad() {
		cpu.loadFile(null );
		}

	protected void menuError() {
		System.exit(0);  
	}
	void drawMem(Graphics g,int w, int h) {
		cpu.drawMem(g, w, h);
	}
	void drawSource(Graphics g,int w, int h  ) { cpu.drawSource(g, w, h); }
}
