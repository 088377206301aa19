/*
 * Sets up a GDisplay as a 2D dot plot and fills it with data. When setGD is true it assigns the
 * default colour, RGB and size parameter indices and the style and config bits; in every case it
 * clears the file's gate, resets its scale entries, reads the data, creates a DotPlot on first use
 * and asks for a full repaint. Read errors are only printed, so the display is still created and
 * repainted after a failed read.
 */
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DotPlotInitializer {
    public static final int XPAR = 3;
    public static final int YPAR = 4;
    public static final int COLPAR = 1;
    public static final int RPAR = 4;
    public static final int GPAR = 3;
    public static final int BPAR = 5;
    public static final int SIZEPAR = 0;
    public static final int DSPW = 256;
    public static final int DSPH = 256;
    public static final int DOTSIZE = 2;
    public static final boolean COLHIST = false;
    public static final boolean SINGLECHAN = false;
    public static final boolean COLPSEUDO = true;
    public static final boolean COLREG = false;
    public static final boolean COLDENSE = false;
    public static final boolean COLGATE = false;
    public static final boolean SCALEDOT = true;
    public static final boolean BLACKBACK = false;

    public static void initialize(GDisplay gd,
                                  FileSpec fs,
                                  boolean setGD) {

        int styleMask = 0;
        if (setGD) {

            // Only the colour, RGB and size slots are assigned here; the x and y slots of
            // gd.parameter are left as they are.
            gd.parameter[GDisplay.DOT_COL_PAR] = COLPAR;
            gd.parameter[GDisplay.DOT_R_PAR] = RPAR;
            gd.parameter[GDisplay.DOT_G_PAR] = GPAR;
            gd.parameter[GDisplay.DOT_B_PAR] = BPAR;
            gd.parameter[GDisplay.DOT_SIZ_PAR] = SIZEPAR;
            // Clearing style first drops any earlier bits before the defaults are ORed in.
            gd.style = 0;

            // COLPSEUDO sets style bit PC_CODE, which the plot draws as per-dot RGB.
            if (COLPSEUDO) {
                styleMask = GDisplay.PC_CODE;
            }

            gd.show = GDisplay.LABELS;

            gd.style |= styleMask;

            if (SCALEDOT) {
                gd.style |= GDisplay.S_DOTS;
            }

            // CNF_WHITE is ORed in, so other cnf bits are kept.
            gd.cnf |= GDisplay.CNF_WHITE;
        }

        fs.gate = null;
        // scale[ROT] and scale[TILT] are the rotation (30) and tilt (20) in degrees that DotPlot3D
        // reads.
        fs.scale[2] = 512;
        // scale[0] caps the number of dots the plots draw, which also take the smaller of it and
        // the gated count.
        fs.scale[0] = CellSymphony.TOT[0];
        fs.scale[FileSpec.ROT] = FileSpec.ROT0;
        fs.scale[FileSpec.TILT] = FileSpec.TILT0;

        fs.virgin = false;

        // Each exception type is printed and then execution continues to the display setup.
        try {
            fs.readData(gd);
            gd.setGDTitle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IllegalFCSFormatException e) {
            e.printStackTrace();

        } catch (FCSParameterException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }

        // Only a display still marked virgin gets a new 256 by 256 DotPlot; later calls reuse
        // whatever gd.dsp already holds.
        if (gd.virgin) {
            gd.virgin = false;
            gd.dsp = new DotPlot(gd);
            gd.setDisplay(null, new Dimension(DotPlotInitializer.DSPW,
                    DotPlotInitializer.DSPH));
        }

        // Forces the next paint to rebuild the off-screen image rather than reuse it.
        gd.dsp.fullRepaint();
    }

}
