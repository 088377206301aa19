/*
 * Builds the main Swing window, where the user picks, for each of three displays, a pitch
 * parameter and an instrument, plus a volume parameter, a note duration and a cell total, then
 * presses Play (optionally with Record). set(FileSpec) refills the parameter combos from a file,
 * then updateGDs creates or rebinds the three GDisplay windows and showPlots shows them. Every
 * user selection and every Play press goes through resetGDs. It copies the combo choices into
 * pitchPar, program, volumePar, duration and total, pushes them into each open display and rereads
 * its data. The isSetting flag makes itemStateChanged ignore events fired while the code itself is
 * changing combos.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public class CellSymphony extends JFrame
	implements ActionListener, ItemListener {

	public static final String BLANK = "";
	public static final String NOMIDI = "midi synthesizer unavailable on this system";

	public static final Dimension SIZE = new Dimension(250, 160);
	/**
	 * Note durations in milliseconds offered by the duration combo; DEFAULTDURATION index 4
	 * selects 200.
	 */
	public static final int[] DUR = new int[]{10, 20, 50, 100, 200, 500, 1000};
	/**
	 * Cell counts offered by the total combo, largest first; DEFAULTTOTAL index 4 selects 100.
	 */
	public static final int[] TOT = new int[]{10000, 1000, 500, 200, 100, 50, 20, 10};
	public static final int DEFAULTDURATION = 4, DEFAULTTOTAL = 4;

	public static final int
		HISTOGRAM = 0,
		DOTPLOT = 1,
		CONTOUR = 2,
		DOTPLOT3D = 3,
		BIPLOT = 4;

	public static final int
		MAXREGIONS = 16,
		MAXWINDOWS = 16,
		MAXGATES = 16;

	public static final int MAXDISPLAYS = 3;

	/**
	 * Display kind per display slot: two 2D dot plots and one 3D dot plot.
	 */
	public static final int[] GDTYPE = new int[]{DOTPLOT, DOTPLOT, DOTPLOT3D};

	/**
	 * For each display, which Pitch combo feeds its x, y and z axes; e.g. display index 1 plots
	 * Pitch3 on x and Pitch2 on y.
	 */
	public static final int
		GDXPARPITCHNUM[] = new int[]{0, 2, 0},
		GDYPARPITCHNUM[] = new int[]{1, 1, 1},
		GDZPARPITCHNUM[] = new int[]{2, 2, 2};

	public static final int MAXINSTRUMENTS = 3;

	// public data
	public FileSpec fs;
	public int regionNum = 0,
	windowNum = 0,
	gateNum = 0;
	public boolean virgin = true;
	public int gdXPar[], gdYPar[], gdZPar[], sizePar = 0;
	public int pitchPar[] = new int[MAXDISPLAYS];
	public String instrName[] = new String[MAXDISPLAYS];

	// private object references
	private int volumePar, duration, total, program[] = new int[MAXINSTRUMENTS];
	/**
	 * Starts true so that items added during construction cannot trigger resetGDs; set() raises it
	 * again while it rebuilds the combos.
	 */
	private boolean isSetting = true;
	/**
	 * A slot becomes null when its display reports closing, and updateGDs then builds a fresh one.
	 */
	private GDisplay gd[] = new GDisplay[MAXDISPLAYS];
	private Message msg;
	HelpBox helper;

	// ui objects
	JButton bStart, deleteSelect;
	JToggleButton bRecord;
	FileViewPanel fileView;

	JComboBox pitchC[] = new JComboBox[MAXDISPLAYS],
		 instrC[] = new JComboBox[MAXDISPLAYS],
		 volumeC, durationC, totalC;
	Container mycp;

	// menu objects
	static final JMenuBar mainMenuBar = new JMenuBar();
	protected JMenu fileMenu, helpMenu;
	protected JMenuItem filei_1, helpi_1;
	private FCMPlayer player;

	// for finding installed instruments
	private boolean programsSet = false;

	public CellSymphony() {
		super("Cellular Symphony");
		setJMenuBar(mainMenuBar);

		// create the file menu
		fileMenu = new JMenu("File");
		mainMenuBar.add(fileMenu);
		fileMenu.addSeparator();

		filei_1 = new JMenuItem("Quit");
		filei_1.setActionCommand("File");
		filei_1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				Toolkit.getDefaultToolkit().
				getMenuShortcutKeyMask()));
		filei_1.addActionListener(this);
		fileMenu.add(filei_1);
		helpMenu = new JMenu("Help");
		mainMenuBar.add(helpMenu);
		helpi_1 = new JMenuItem("Cellular Symphony Help..");
		helpi_1.setActionCommand("Help");
		helpi_1.addActionListener(this);
		helpMenu.add(helpi_1);

		// fill window
		mycp = getContentPane();
		JPanel centre = new JPanel();
		centre.setLayout(new BoxLayout(centre, BoxLayout.X_AXIS));

		fileView = new FileViewPanel(this);
		fileView.setAlignmentY(TOP_ALIGNMENT);
		centre.add(fileView);

		JPanel parPan = new JPanel();
		parPan.setLayout(new GridLayout(0, 2));

		for (int i = 0; i < MAXDISPLAYS; i++) {
			pitchC[i] = new JComboBox();
			parPan.add(addChoicePanel("Pitch" +
					(i + 1) + ":", pitchC[i]));
			instrC[i] = new JComboBox();
			parPan.add(addChoicePanel("Instrument" +
					(i + 1) + ":", instrC[i]));
			instrC[i].addItem("<none>");
		}

		// In the two-column grid this empty cell fills the left side of the fourth row, so Volume
		// lines up under the instrument combos.
		parPan.add(new JPanel());
		volumeC = new JComboBox();
		parPan.add(addChoicePanel("Volume:", volumeC));
		volumeC.addItem("<none>");
		durationC = new JComboBox();
		for (int i = 0; i < DUR.length; i++) {
			durationC.addItem(String.valueOf(DUR[i]));
		}
		durationC.setSelectedIndex(DEFAULTDURATION);
		parPan.add(addChoicePanel("Duration(ms):", durationC));

		totalC = new JComboBox();
		for (int i = 0; i < TOT.length; i++) {
			totalC.addItem(String.valueOf(TOT[i]));
		}
		totalC.setSelectedIndex(DEFAULTTOTAL);
		parPan.add(addChoicePanel("Total cells:", totalC));
		parPan.setAlignmentY(TOP_ALIGNMENT);
		centre.add(parPan);
		mycp.add(centre, BorderLayout.CENTER);

		JPanel south = new JPanel();
		south.setLayout(new FlowLayout(FlowLayout.LEFT));
		URL bStartImageURL = CellSymphony.class.getResource("images/quaver.gif");
		bStart = new JButton(new ImageIcon(bStartImageURL));
		bStart.setToolTipText("Play..");
		bStart.addActionListener(this);
		south.add(bStart);

		bRecord = new JToggleButton("Record");
		bRecord.setToolTipText("Record a Midi file..");
		south.add(bRecord);
		mycp.add(south, BorderLayout.SOUTH);

		// Instrument names come from the player; if MIDI is unavailable a message is shown but the
		// window still opens.
		if ((player = new FCMPlayer(this)) != null) {
			String[] allInstrumentNames = null;
			if ((allInstrumentNames = player.getInstruments()) != null)
				setInstr(allInstrumentNames);
			if (!player.midiAvailable)
				showMessage(NOMIDI);
		}
		pack();
		// Cleared only after all combos are built and filled, so from here on user selections
		// reach resetGDs.
		isSetting = false;
		setVisible(true);
	}

	/**
	 * Puts a label and combo in a row pushed to the right by leading glue, and registers this
	 * frame as the combo's item listener.
	 */
	private JPanel addChoicePanel(String lab, JComboBox combo) {
		JPanel choicePan = new JPanel();
		choicePan.setLayout(new BoxLayout(choicePan, BoxLayout.X_AXIS));
		choicePan.add(Box.createHorizontalGlue());
		choicePan.add(new JLabel(lab));
		combo.addItemListener(this);
		choicePan.add(combo);
		return choicePan;
	}

	public void setInstr(String[] instr) {
		if (instr == null) return;
		for (int j = 0; j < MAXDISPLAYS; j++) {
			for (int i = 0; i < instr.length; i++) {
				// An unnamed instrument keeps its place under its number, so the item at i + 1
				// stays program i.
				if (instr[i] != null && instr[i].length() > 0)
					instrC[j].insertItemAt(instr[i], i + 1);
				else instrC[j].insertItemAt(String.valueOf(i), i + 1);
			}
			instrC[j].setSelectedIndex(0);
		}
		programsSet = true;
	}

	/**
	 * Labels each entry as its index and program number; e.g. prog {0, 40} inserts "0: 0" and "1:
	 * 40" at positions 1 and 2.
	 */
	public void setInstr(int[] prog) {
		if (prog == null || prog.length <= 0) return;
		String item;
		for (int j = 0; j < MAXDISPLAYS; j++) {
			for (int i = 0; i < prog.length; i++) {
				item = String.valueOf(i) + ": " + String.valueOf(prog[i]);
				instrC[j].insertItemAt(item, i + 1);
			}
			instrC[j].setSelectedIndex(0);
		}
		programsSet = true;
	}

	public void set(FileSpec fs) {
		int i, j, k, items, oldp[] = new int[MAXDISPLAYS], oldv;
		isSetting = true;

		// The old item count is taken before inserting, so the removal loop below deletes exactly
		// the previous file's entries.
		items = pitchC[0].getItemCount();

		for (j = 0; j < MAXDISPLAYS; j++)
			oldp[j] = pitchC[j].getSelectedIndex();
		oldv = volumeC.getSelectedIndex();
		String pn;

		for (i = 0; i < fs.nPars; i++) {
			// A stain name is preferred; otherwise the parameter's label, its plain name or, where
			// it has none, "par" and its number.
			if ((pn = fs.parstain[i]) != null && pn.length() > 0) {
				for (k = 0; k < MAXDISPLAYS; k++)
					pitchC[k].insertItemAt(pn, i);
				volumeC.insertItemAt(pn, i + 1);
			} else if ((pn = fs.getLabel(i)) != null && pn.length() > 0) {
				for (k = 0; k < MAXDISPLAYS; k++)
					pitchC[k].insertItemAt(pn, i);
				volumeC.insertItemAt(pn, i + 1);
			}
		}
		for (j = i; j < items + i; j++) {
			for (k = 0; k < MAXDISPLAYS; k++)
				pitchC[k].removeItemAt(i);
			volumeC.removeItemAt(i + 1);
		}

		for (k = 0; k < MAXDISPLAYS; k++) {
			// A previous pitch choice survives only if the new file still has that many
			// parameters; otherwise the first parameter is chosen.
			if (oldp[k] < fs.nPars && oldp[k] >= 0)
				pitchC[k].setSelectedIndex(oldp[k]);
			else pitchC[k].setSelectedIndex(0);
		}

		if (oldv <= fs.nPars && oldv >= 0)
			volumeC.setSelectedIndex(oldv);
		else volumeC.setSelectedIndex(0);

		this.fs = fs;
		virgin = true;
		isSetting = false;
		// isSetting is already cleared here, so display setup runs with normal event handling.
		updateGDs();
		showPlots();
		pack();

	}

	public void itemStateChanged(ItemEvent ev) {

		// Only SELECTED events act, since a combo change also fires a DESELECTED event; raising
		// isSetting stops combo changes inside resetGDs from re-entering.
		if (!isSetting && ev.getStateChange() == ItemEvent.SELECTED) {
			isSetting = true;
			resetGDs();
			if (player != null && player.midiAvailable) {
				for (int j = 0; j < MAXDISPLAYS; j++)
					if (ev.getSource() == instrC[j])
						player.testPlay(j, instrC[j].getSelectedIndex() - 1);
			}
			isSetting = false;
		}
	}

	public void actionPerformed(ActionEvent evt) {
		Object target = evt.getSource();
		if (target instanceof JMenuItem) {
			JMenuItem mi = (JMenuItem)target;
			String menu_label = mi.getActionCommand();

			if (menu_label.compareTo("File") == 0) {
				if (mi.getText().compareTo("Quit") == 0) {
					System.exit(0);
				}
			} else if (menu_label.compareTo("Help") == 0) {
				if (mi.getText().compareTo("Cellular Symphony Help..") == 0)
					showHelp();
			}

		} else if (target == bStart) {
			// Reads every combo into the play settings before checking for MIDI, so the displays
			// are refreshed even when nothing can play.
			resetGDs();
			if (player == null || !player.midiAvailable)
				showMessage(NOMIDI);
			else if (fs != null) {
				boolean isRecording = bRecord.isSelected();
				player.play(fs, pitchPar, program, volumePar,
						1, total, duration, isRecording);
				// Record is released after each play, so the next play records only if the toggle
				// is pressed again.
				bRecord.setSelected(false);
			}
		}
	}

	private void showHelp() {
		// The help window is created on first use and reused afterwards.
		if (helper == null) helper = new HelpBox();
		helper.setVisible(true);
	}

	private void showPlots() {
		GDisplay agd;
		for (int i = 0; i < MAXDISPLAYS; i++)
			if ((agd = gd[i]) != null) agd.setVisible(true);
	}

	private void resetGDs() {
		int i, k;

		for (k = 0; k < MAXDISPLAYS; k++) {
			pitchPar[k] = pitchC[k].getSelectedIndex();
			instrName[k] = (String)instrC[k].getSelectedItem();
		}

		for (k = 0; k < MAXDISPLAYS; k++) {
			if (programsSet)
				program[k] = instrC[k].getSelectedIndex() - 1;
			else program[k] = 0;
		}

		volumePar = volumeC.getSelectedIndex() - 1;
		duration = DUR[durationC.getSelectedIndex()];
		total = TOT[totalC.getSelectedIndex()];

		// Falls back to the file selected in the file view; if there is none, or it cannot be read,
		// nothing is redrawn.
		if (fs == null) {
			File file;
			String path;

			if ((file = fileView.getSingleSelectedFile()) == null ||
					(path = file.getPath()) == null) return;
			if ((fs = new FileSpec(path)).msgS != null) fs = null;
		}
		if (fs != null) {
			// The chosen cell total is written into the file spec's first scale entry before any
			// display reads data.
			fs.scale[0] = total;

			// Closed displays (null slots) are skipped; each open one gets its axis parameters and
			// instrument names through the per-display mapping arrays.
			for (i = 0; i < MAXDISPLAYS; i++) {
				if (gd[i] != null) {
					gd[i].parameter[0] = pitchPar[GDXPARPITCHNUM[i]];
					gd[i].instrName[0] = instrName[GDXPARPITCHNUM[i]];
					gd[i].parameter[1] = pitchPar[GDYPARPITCHNUM[i]];
					gd[i].instrName[1] = instrName[GDYPARPITCHNUM[i]];
					gd[i].parameter[2] = pitchPar[GDZPARPITCHNUM[i]];
					gd[i].instrName[2] = instrName[GDZPARPITCHNUM[i]];

					// S_DOTS in style marks that the size slot carries a volume parameter.
					if (volumePar >= 0) {
						gd[i].parameter[GDisplay.DOT_SIZ_PAR] = volumePar;
						gd[i].style |= GDisplay.S_DOTS;
					} else {
						gd[i].parameter[GDisplay.DOT_SIZ_PAR] = 0;
						gd[i].style &= ~GDisplay.S_DOTS;
					}
					// The red, green and blue slots receive Pitch2, Pitch1 and Pitch3, in that order.
					gd[i].parameter[GDisplay.DOT_R_PAR] = pitchPar[1];
					gd[i].parameter[GDisplay.DOT_G_PAR] = pitchPar[0];
					gd[i].parameter[GDisplay.DOT_B_PAR] = pitchPar[2];

					// A failure in reading or repainting leaves that display as it was, and the
					// loop goes on to the next one.
					try {
						fs.readData(gd[i]);
						gd[i].dsp.fullRepaint();
					} catch (Exception e) {
					}

					gd[i].toFront();
				}
			}
		}
	}

	/**
	 * Existing displays are switched to the current file; missing ones are created in a row
	 * starting below this frame's bottom-left corner, each to the right of the previous one. With
	 * the frame at x 100, y 50 and height 160, the first new display goes to (100, 210) and the
	 * next to 100 plus that display's width.
	 */
	private void updateGDs() {
		GDisplay agd;

		Point location;
		int offset1, offset2;
		boolean setGD;

		Rectangle myBounds = getBounds();
		offset1 = myBounds.y + myBounds.height;
		offset2 = myBounds.x;

		for (int i = 0; i < MAXDISPLAYS; i++) {
			if ((agd = gd[i]) != null) {
				setGD = false;
				agd.changeFile(fs);
				agd.dsp.updatePumParameters();
			} else {
				location = new Point(offset2, offset1);
				setGD = true;
				gd[i] = new GDisplay(this, GDTYPE[i],
						pitchPar[GDXPARPITCHNUM[i]],
						pitchPar[GDYPARPITCHNUM[i]],
						pitchPar[GDZPARPITCHNUM[i]], location);
			}

			// setGD tells the initializer whether the display was just created rather than reused.
			DotPlotInitializer.initialize(gd[i], fs, setGD);
			gd[i].toFront();
			// The offset advances for reused displays too, so new ones keep their place in the
			// row.
			offset2 += gd[i].getWidth();
		}
	}

	/**
	 * Clearing the closed display's slot makes resetGDs skip it and updateGDs build a replacement
	 * next time.
	 */
	public void reportClose(GDisplay agd) {
		for (int i = 0; i < MAXDISPLAYS; i++) {
			if (agd == gd[i]) {
				gd[i] = null;
				break;
			}
		}
	}

	private void showMessage(String msgText) {
		msg = new Message(this, msgText);
	}

	public static void main(String args[]) {
		new CellSymphony();
	}
}
