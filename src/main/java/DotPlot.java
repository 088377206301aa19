import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * 2D dot plot drawn into an off-screen image. Dots are redrawn only when fullPaint is set or the
 * panel size differs from p.xAbs()/p.yAbs(); other calls just copy the image.
 */
public class DotPlot extends FCS2DDisplay {


    public DotPlot(GDisplay gd) {
        super(gd);
    }

    @Override
    public void paint(Graphics g) {
        update(g);
    }

    @Override
    public void update(Graphics g) {
        int oldWidth = p.xAbs();
        int oldHeight = p.yAbs();
        Dimension d = getSize();

        if (fullPaint ||
                (d.width != oldWidth) ||
                (d.height != oldHeight)) {

            // The buffer is rebuilt only when it is missing or the size has changed, so plain
            // repaints reuse it.
            if ((offGraphics == null) ||
                    (d.width != offDimension.width) ||
                    (d.height != offDimension.height)) {
                offDimension = d;
                offImage = createImage(d.width, d.height);
                offGraphics = offImage.getGraphics();
            }

            p.set(offGraphics);

            offGraphics.setColor(getBackground());
            offGraphics.fillRect(0, 0, d.width, d.height);

            // The dot count is capped at the cells read from the current file and at dArray's
            // length, and is zero with no array, so the loop never reads past the end.
            int maxDots = Math.min(gd.cSymph.fs.scale[0], gd.cSymph.fs.gated);
            if (gd.dArray == null) {
                maxDots = 0;
            } else if (gd.dArray.length < maxDots) {
                maxDots = gd.dArray.length;
            }

            p.graphicsCopy();

            frame();

            drawSplitBgnd();

            int max = 256;
            p.vwindo(0, max, 0, max);

            p.linestyle(dotSize, Plotter.XW_SOLID);

            int passes = 1;

            // With CL_CODE there is one pass per colour index 1..maxColour-1. A dot is
            // drawn only in the pass equal to clCol + 2, and indices out of range fall back to 1.
            // With maxColour 8, clCol 3 draws in pass 5 and clCol 6 draws in pass 1.
            if ((gd.style & GDisplay.CL_CODE) != 0) {
                passes = p.maxColour - 1;
            }

            // one pass per colour with CL_CODE, otherwise a single pass
            for (int i = 1; i <= passes; i++) {
                p.set_colour(i);

                for (int j = 0; j < maxDots; j++) {
                    if ((gd.style & GDisplay.CL_CODE) != 0) {
                        int icol = gd.dArray[j].clCol + 2;
                        if (icol >= p.maxColour) {
                            icol = 1;
                        }
                        if (icol != i) {
                            continue;
                        }
                    } else if ((gd.style & GDisplay.PC_CODE) != 0) {
                        // PC_CODE requires every entry to be a ColDot, or the cast throws.
                        ColDot cD = (ColDot) (gd.dArray[j]);
                        p.setRGBColour(new Color(cD.r & 0xFF,
                                cD.g & 0xFF,
                                cD.b & 0xFF));
                    }

                    if ((gd.style & GDisplay.S_DOTS) != 0) {
                        // The low byte of size is a percentage of dotSize. With dotSize 2, size
                        // 150 gives 3 and size 40 gives 0, which is raised to 1.
                        int size = dotSize * (gd.dArray[j].size & 0xFF) / 100;
                        if (size <= 0) {
                            size = 1;
                        }
                        p.pointa(gd.dArray[j].x, gd.dArray[j].y, size);
                    } else {
                        p.pointa(gd.dArray[j].x, gd.dArray[j].y, 0);
                    }
                }
            }

            contour_axes();
            fullPaint = false;
            reportPaint();

        } // if paint

        // The target is cleared and the image copied on every call, even when nothing was redrawn.
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        g.drawImage(offImage, 0, 0, null);
    } //update

}//class
