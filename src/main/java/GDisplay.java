/*
 * Frame that holds one dot-plot panel for the current CellSymphony file. The constructor clamps
 * the x, y and z parameter indices to at least 0, builds a DotPlot or DotPlot3D from the mode,
 * sizes the frame around it and listens to its own window events. setDisplay resizes and shows it,
 * setGDTitle and changeFile retitle it after a gate or file change, and reRead asks the panel for
 * a full repaint. Closing hides the frame and passes it to cSymph.reportClose.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class GDisplay extends JFrame implements WindowListener {
	/**
	 * Binary 1111; the display kinds HIST to DOTS3D, values 1 to 4, fit inside it, while GREETING,
	 * 1024, lies above it.
	 */
	static final public int LO4BITS  = 15;

	static final public int HIST     = 1;
	static final public int DOTS     = 2;
	static final public int CONT     = 3;
	static final public int DOTS3D   = 4;
	static final public int GREETING = 1024;
	static final public int ALL      = -1;

	static final public int CNF_WHITE = 2;

	/**
	 * Style flags, one power of two each, combined with OR; aliases such as RENDER and RIGHT share
	 * one bit, so setting either sets both.
	 */
	static final public int STANDARD = 0;
	static final public int SMOOTH   = (1 << 0);
	static final public int THREE_D  = (1 << 1);
	static final public int LOG      = (1 << 2);
	static final public int RIGHT    = (1 << 3);
	static final public int RENDER   = RIGHT;
	static final public int LEFT     = (1 << 4);
	static final public int DC_CODE  = LEFT;
	static final public int INVERT   = (1 << 5);
	static final public int G_CODE   = INVERT;
	static final public int PSEUDO   = (1 << 6);
	static final public int FILL     = PSEUDO;
	static final public int C_CODE   = PSEUDO;
	static final public int S_DOTS   = (1 << 7);
	static final public int SUPER    = (1 << 8);
	static final public int HC_CODE  = (1 << 9);
	static final public int CL_CODE  = (1 << 10);
	static final public int PC_CODE  = (1 << 11);
	static final public int TRANSPARENT = PC_CODE;
	static final public int PEAKSCALE   = (1 << 12);
	static final public int OUTLIERS    = (1 << 13);
	static final public int REGIONNAME  = (1 << 14);
	static final public int OC_CODE     = (1 << 15);
	/**
	 * 32 + 512 + 1024 + 2048 + 32768 = 36384, which is 0x8E20.
	 */
	static final public int CCODE_MASK  = 0x8E20;  // G, HC, CL, PC and OC code bits
	static final public int ANIMATE     = (1 << 16);
	static final public int LABELS      = (1 << 17);

	static final public int DOT_X_PAR   = 0;
	static final public int DOT_Y_PAR   = 1;
	static final public int DOT_Z_PAR   = 2;
	static final public int DOT_COL_PAR = 3;
	static final public int DOT_R_PAR   = 4;
	static final public int DOT_G_PAR   = 5;
	static final public int DOT_B_PAR   = 6;
	static final public int DOT_SIZ_PAR = 7;

	public CellSymphony         cSymph;
	public int                  width;
	public int                  height;
	public int                  x;
	public int                  y;
	public int                  dspWidth;
	public int                  dspHeight;
	public int                  mode;
	public int                  cnf;
	public int                  style;
	public int                  show;
	public FCSDisplay           dsp;
	/**
	 * Slots 0 to 2 hold the x, y and z choices; changeFile keeps every slot below the file's
	 * parameter count.
	 */
	public int[]                parameter;
	public int                  altered;
	public boolean              virgin;
	public int[]                iArray;
	public Dot[]                dArray;
	public Dot3D[]              d3DArray;
	public float[]              rArray;
	public Dot[][]              oArray;
	public String[]             instrName;

	public GDisplay(CellSymphony cSymph, int mode, int xP, int yP, int zP, Point location) {
		super(cSymph.fs.name);
		this.cSymph = cSymph;
		parameter = new int[FileSpec.MAXPARS];
		if (xP < 0)
			parameter[0] = 0;
		else
			parameter[0] = xP;
		if (yP < 0)
			parameter[1] = 0;
		else
			parameter[1] = yP;
		if (zP < 0)
			parameter[2] = 0;
		else
			parameter[2] = zP;
		instrName = new String[FileSpec.MAXPARS];

		this.mode = mode;
		// mode is one of CellSymphony's display types, as FileSpec reads it: a DOTPLOT gets a
		// DotPlot and a DOTPLOT3D a DotPlot3D.
		if (mode == CellSymphony.DOTPLOT) 
			dsp = new DotPlot(this);
		else if (mode == CellSymphony.DOTPLOT3D)
			dsp = new DotPlot3D(this);
		getContentPane().add("Center", dsp);
		setGDBounds(location, new Dimension(DotPlotInitializer.DSPW, DotPlotInitializer.DSPH));
		addWindowListener(this);
	}

	public void reRead() {
		dsp.fullRepaint();
	}

	public void setGDTitle() {
		StringBuffer buf;

		// With a gate whose expression is "R1*R2", the title becomes the file name followed by
		// ":R1*R2".
		buf = new StringBuffer(cSymph.fs.name);
		if (cSymph.fs.gate != null)
			if (cSymph.fs.gate.s != null) {
				buf.append(":");
				buf.append(cSymph.fs.gate.s);
			}
		setTitle(buf.toString());
	}

	public void setDisplay(Point location, Dimension dspSize) {
		setGDBounds(location, dspSize);
		setVisible(true);
	}

	public void setGDBounds(Point location, Dimension dspSize) {
		if (dsp == null || dspSize == null)
			return;
		// The size passed in covers only the plot area, so a 300 by 200 area becomes 300 +
		// L_MARGIN + R_MARGIN wide and 200 + HEAD + FOOT high.
		int dspW = dspSize.width + FCSDisplay.L_MARGIN + FCSDisplay.R_MARGIN;
		int dspH = dspSize.height + FCSDisplay.HEAD + FCSDisplay.FOOT;
		dspSize = new Dimension(dspW, dspH);
		dsp.setPreferredSize(dspSize);
		dsp.setSize(dspSize);
		// pack fits the frame to the panel's preferred size; a null location leaves the frame
		// where it was.
		pack();
		if (location != null)
			setLocation(location);
	}

	public void changeFile(FileSpec fs) {
		// A slot past the last parameter moves to the last one: index 9 with 6 parameters becomes
		// 5. The new title has no gate suffix.
		for (int i = 0; i < FileSpec.MAXPARS; i++)
			if (parameter[i] >= fs.nPars)
				parameter[i] = fs.nPars - 1;
		setTitle(fs.name);
	}

	public void windowClosing(WindowEvent e) {
		setVisible(false);
		cSymph.reportClose(this);
	}

	public void windowClosed(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
