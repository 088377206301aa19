import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs driven through one real CellSymphony window, as the program joins its parts:
 * files are dropped onto the tree through its transfer handler, choosers are changed,
 * the Play button pressed, and the plots' popups and drags used. The synthesizer is the
 * JDK's own, on the silent sound device from stubs/. The tests ordered first run before
 * any file is loaded.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CellSymphonyTest {
	static final String[] NAMES = {"FSC", "SSC", "FL1"};
	static final String[] STAINS = {null, null, "CD4"};

	/**
	 * Static, so all tests share one folder, and files written by earlier tests stay in it.
	 */
	@TempDir
	static File dir;
	static CellSymphony cs;

	@BeforeAll
	static void start() throws Exception {
		// Built on the event thread, like every Swing call here; the one window serves all tests.
		onEdt(() -> cs = new CellSymphony());
	}

	@AfterAll
	static void stop() throws Exception {
		onEdt(() -> {
			// A plot slot stays null when no file was ever loaded.
			for (GDisplay gd : plots()) if (gd != null) gd.dispose();
			cs.dispose();
		});
	}

	// ---- start ---------------------------------------------------------------------------

	@Test
	@Order(1)
	void startShowsMainWindowWithSoundbankInstruments() throws Exception {
		Synthesizer synth = player().synthR;
		String first = synth.getDefaultSoundbank().getInstruments()[0].getName();
		onEdt(() -> {
			assertEquals("Cellular Symphony", cs.getTitle());
			assertTrue(cs.isShowing());
			assertTrue(player().midiAvailable);
			for (int i = 0; i < CellSymphony.MAXDISPLAYS; i++) {
				assertEquals("<none>", cs.instrC[i].getItemAt(0));
				assertEquals(first, cs.instrC[i].getItemAt(1));
			}
			assertEquals(Arrays.asList("10", "20", "50", "100", "200", "500", "1000"), items(cs.durationC));
			assertEquals(CellSymphony.TOT.length, cs.totalC.getItemCount());
			assertNotNull(cs.bStart.getIcon());
			assertTrue(cs.bStart.getIcon().getIconWidth() > 0);

			// an unnamed instrument keeps its place, so each one after it stays at its program
			int count = cs.instrC[0].getItemCount();
			cs.setInstr(new String[] {"Piano", "", "Organ"});
			assertEquals(count + 3, cs.instrC[0].getItemCount());
			assertEquals("Organ", cs.instrC[0].getItemAt(3));
			// Takes the three added rows out of every box again, so later tests find the
			// soundbank's instruments from index 1.
			for (JComboBox box : cs.instrC) for (int k = 0; k < 3; k++) box.removeItemAt(1);
		});
	}

	@Test
	@Order(2)
	void playWithNoFilePlaysNothing() throws Exception {
		// Set before listening, so that no test note of the choice itself is counted as played.
		onEdt(() -> cs.instrC[0].setSelectedIndex(0));
		Set<String> voices = listen(() -> cs.bStart.doClick());
		assertTrue(voices.isEmpty(), voices.toString());
		assertNull(cs.fs);
	}

	// ---- add files -----------------------------------------------------------------------

	@Test
	void droppedFolderListsItsFcsFilesAndLeavesOthersOut() throws Exception {
		File folder = new File(dir, "drop");
		folder.mkdir();
		File a = FcsFiles.write(new File(folder, "a.fcs"), NAMES, STAINS, cells(5, 400));
		File b = FcsFiles.write(new File(folder, "b.fcs"), NAMES, STAINS, cells(6, 400));
		File text = new File(folder, "notes.txt");
		Files.writeString(text.toPath(), "not an FCS file");
		File loose = new File(dir, "loose.txt");
		Files.writeString(loose.toPath(), "FCSX not a list");

		// A folder and a loose file in one drop; the loose file's text begins with FCS, yet it
		// must stay out.
		assertTrue(drop(folder, loose));

		List<File> listed = treeFiles();
		assertTrue(listed.contains(a), listed.toString());
		assertTrue(listed.contains(b), listed.toString());
		assertTrue(listed.contains(folder));
		assertFalse(listed.contains(text));
		assertFalse(listed.contains(loose));
		// the FCS files were selected as they came in, so the last one is loaded
		File selected = cs.fileView.getSingleSelectedFile();
		// Which of the two came in last is not fixed, so either may be the one loaded.
		assertTrue(selected.equals(a) || selected.equals(b));
		assertEquals(selected.getPath(), cs.fs.pathname);
	}

	@Test
	void filesGoUnderTheirOwnFolderAndAreListedOnce() throws Exception {
		// day10 is listed first, and its path begins with day1's
		File day10 = new File(dir, "day10"), day1 = new File(dir, "day1");
		day10.mkdir();
		day1.mkdir();
		FcsFiles.write(new File(day10, "x.fcs"), NAMES, STAINS, cells(2, 400));
		File f = FcsFiles.write(new File(day1, "y.fcs"), NAMES, STAINS, cells(2, 400));
		assertTrue(drop(day10));
		assertTrue(drop(day1));
		// a second drop of the same file while its folder is hidden
		onEdt(() -> cs.fileView.tree.collapsePath(new TreePath(parentOf(f).getPath())));
		assertTrue(drop(f));

		List<File> listed = treeFiles();
		assertEquals(1, listed.stream().filter(day1::equals).count(), listed.toString());
		assertEquals(1, listed.stream().filter(f::equals).count(), listed.toString());
		// The shared path prefix did not put f under day10.
		assertEquals(day1, parentOf(f).getUserObject());
	}

	@Test
	void transferWithoutFilesIsRefused() throws Exception {
		// Text that names a file is not a file list.
		Transferable words = new StringSelection("/some/file.fcs");
		onEdt(() -> {
			TransferHandler th = cs.fileView.tree.getTransferHandler();
			TransferHandler.TransferSupport ts = new TransferHandler.TransferSupport(cs.fileView.tree, words);
			assertFalse(th.canImport(ts));
			assertFalse(th.importData(ts));
		});
	}

	// ---- load a file ---------------------------------------------------------------------

	@Test
	@Order(3)
	void aFileThatCannotBeReadIsNotLoadedAndSaysSo() throws Exception {
		File f = FcsFiles.write(new File(dir, "counts.fcs"), NAMES, STAINS, cells(3, 400), "$MODE", "C");
		assertEquals(f.getName() + " could not be opened", answerMessage(() -> assertTrue(drop(f))));
		assertEquals(f, cs.fileView.getSingleSelectedFile());
		// neither a chooser nor Play loads the selected file
		onEdt(() -> {
			// Fires the chooser even if index 0 was already selected.
			select(cs.totalC, 0);
			cs.bStart.doClick();
		});
		// Still null only because this test is ordered before every test that loads a file.
		assertNull(cs.fs);
		assertNull(plots()[0]);
	}

	@Test
	void aParameterWithoutANameIsListedInItsPlace() throws Exception {
		int[][] c = {{400, 800, 120}, {200, 600, 40}};
		// No stains at all, and no name for the second parameter, which is then listed as par1.
		File f = FcsFiles.write(new File(dir, "unnamed.fcs"), new String[] {"FSC", null, "FL1"}, null, c);
		assertTrue(drop(f));
		onEdt(() -> {
			assertEquals(f.getPath(), cs.fs.pathname);
			assertEquals(Arrays.asList("FSC", "par1", "FL1"), items(cs.pitchC[0]));
			assertEquals(c.length, cs.fs.gated);
		});
	}

	@Test
	void selectingFcsFileListsParametersAndOpensThreePlots() throws Exception {
		int[][] c = {{400, 800, 120}, {200, 600, 40}, {1000, 20, 8}};
		File f = FcsFiles.write(new File(dir, "load.fcs"), NAMES, STAINS, c);
		assertTrue(drop(f));

		onEdt(() -> {
			assertEquals(f.getPath(), cs.fs.pathname);
			assertEquals(Arrays.asList("FSC", "SSC", "CD4"), items(cs.pitchC[0]));
			assertEquals(Arrays.asList("<none>", "FSC", "SSC", "CD4"), items(cs.volumeC));
			GDisplay[] gd = plots();
			assertTrue(gd[0].dsp instanceof DotPlot);
			assertTrue(gd[1].dsp instanceof DotPlot);
			assertTrue(gd[2].dsp instanceof DotPlot3D);
			for (GDisplay g : gd) assertTrue(g.isVisible());
			assertEquals(3, cs.fs.gated);
			// each axis shows its parameter's channels, value / 4
			for (int j = 0; j < c.length; j++) {
				// With $PnR 1024 there are 256 channels: 400 plots at 100, 1000 at 250.
				assertEquals(c[j][gd[0].parameter[0]] / 4, gd[0].dArray[j].x);
				assertEquals(c[j][gd[0].parameter[1]] / 4, gd[0].dArray[j].y);
				assertEquals(c[j][gd[2].parameter[2]] / 4, gd[2].d3DArray[j].z);
			}
		});
	}

	@Test
	void aLogAmplifiedParameterPlotsAndPlaysAlikeInAnyPlace() throws Exception {
		// FL1, the first parameter, and FL2 hold the same values over 5 decades; FSC, the
		// last, has no $PnE at all
		int[][] c = {{100, 100, 400}, {500, 500, 400}, {900, 900, 400}};
		// A null value leaves $P3E out of the file altogether.
		FileSpec fs = loadFl1Fl2("log.fcs", c, "$P1E", "5,1", "$P2E", "5,1", "$P3E", null);
		assertEquals(5, fs.logrng[0]);
		assertEquals(5, fs.logrng[1]);
		onEdt(() -> {
			for (int j = 0; j < c.length; j++) assertEquals(plots()[0].dArray[j].y, plots()[0].dArray[j].x);
		});
		assertTrue(fs.prelude());
		// Only the call that ends in true moves on to the next cell, so both notes come from the
		// same cell.
		for (int j = 0; j < c.length; j++)
			assertEquals(fs.getNextNote(1, 1, -1, false).pitch, fs.getNextNote(1, 0, -1, true).pitch);
		fs.postlude();
	}

	@Test
	void selectingFolderLoadsNothing() throws Exception {
		File folder = new File(dir, "sel");
		folder.mkdir();
		FcsFiles.write(new File(folder, "in.fcs"), NAMES, STAINS, cells(4, 400));
		assertTrue(drop(folder));
		FileSpec loaded = cs.fs;
		onEdt(() -> {
			// The folder's row is found by its text, the folder's path.
			TreePath folderPath = cs.fileView.tree.getNextMatch(folder.getPath(), 0,
					Position.Bias.Forward);
			cs.fileView.tree.setSelectionPath(folderPath);
			assertNull(cs.fileView.getSingleSelectedFile());
		});
		// The same object: selecting a folder reloaded nothing.
		assertSame(loaded, cs.fs);
	}

	// ---- choose what to hear and see -----------------------------------------------------

	@Test
	void choosersReplotWithChosenParameters() throws Exception {
		int[][] c = {{400, 800, 120}, {200, 600, 40}, {1000, 20, 8}};
		File f = FcsFiles.write(new File(dir, "choose.fcs"), NAMES, STAINS, c);
		assertTrue(drop(f));
		Set<String> voices = listen(() -> {
			select(cs.pitchC[0], 2);
			select(cs.pitchC[1], 1);
			select(cs.volumeC, 3);
			select(cs.totalC, CellSymphony.TOT.length - 1);
			cs.instrC[0].setSelectedIndex(41);
		});

		String instrument = (String)cs.instrC[0].getItemAt(41);
		onEdt(() -> {
			GDisplay gd = plots()[0];
			assertEquals(2, gd.parameter[0]);
			assertEquals(1, gd.parameter[1]);
			assertEquals(instrument, gd.instrName[0]);
			assertEquals(10, cs.fs.scale[0]);
			assertEquals(2, gd.parameter[GDisplay.DOT_SIZ_PAR]);
			assertTrue((gd.style & GDisplay.S_DOTS) != 0);
			for (int j = 0; j < c.length; j++) {
				assertEquals(c[j][2] / 4, gd.dArray[j].x);
				assertEquals(c[j][1] / 4, gd.dArray[j].y);
				// The low byte of size holds the dot size.
				assertEquals(c[j][2] / 4, gd.dArray[j].size & 0xFF);
			}
		});
		// the instrument choice sounds its test note, middle C, on its channel
		assertTrue(voices.contains("0:60:40"), voices.toString());
		onEdt(() -> cs.instrC[0].setSelectedIndex(0));

		// Volume = the last parameter stays for a next file of as many parameters, and Play
		// takes it for the volumes of the notes and the sizes of the dots
		int[][] c2 = {{300, 500, 720}, {100, 900, 60}, {800, 40, 400}};
		assertTrue(drop(FcsFiles.write(new File(dir, "choose2.fcs"), NAMES, STAINS, c2)));
		onEdt(() -> {
			// Still index 3, the last parameter, after the new file loaded.
			assertEquals(3, cs.volumeC.getSelectedIndex());
			select(cs.durationC, 0);
			cs.bStart.doClick();
			for (int j = 0; j < c2.length; j++) assertEquals(c2[j][2] / 4, plots()[0].dArray[j].size & 0xFF);
		});
	}

	// ---- play ----------------------------------------------------------------------------

	@Test
	void playSoundsOneNotePerCellAndInstrumentUpToTotal() throws Exception {
		int[][] c = new int[12][];
		// The first parameter runs 200 to 640 and the second 100 to 540, in steps of 40; the third
		// stays at 800.
		for (int k = 0; k < 12; k++) c[k] = new int[] {200 + 40 * k, 100 + 40 * k, 800};
		File f = FcsFiles.write(new File(dir, "play.fcs"), NAMES, STAINS, c);
		assertTrue(drop(f));
		onEdt(() -> {
			select(cs.pitchC[0], 0);
			select(cs.pitchC[1], 1);
			select(cs.volumeC, 0);
			select(cs.durationC, 2);
			select(cs.totalC, CellSymphony.TOT.length - 1);
		});
		// instruments 1 and 2 play, instrument 3 stays <none>
		listen(() -> {
			cs.instrC[0].setSelectedIndex(1);
			cs.instrC[1].setSelectedIndex(1);
			cs.instrC[2].setSelectedIndex(0);
		});
		Set<String> voices = listen(() -> cs.bStart.doClick());

		Set<String> heard = new TreeSet<>();
		// Drops the middle C test notes and keeps only channel:note.
		for (String v : voices) if (!v.split(":")[1].equals("60")) heard.add(v.substring(0, v.lastIndexOf(':')));
		Set<String> expected = new TreeSet<>();
		// pitch = value / 1024 * 127, at least 19; the last two cells are past Total cells
		for (int p : new int[] {24, 29, 34, 39, 44, 49, 54, 59, 64, 69}) expected.add("0:" + p);
		// The second parameter's first two cells, channels 25 and 35, give 12 and 17, both raised
		// to 19, so 19 is heard once: nine pitches for ten cells.
		for (int p : new int[] {19, 22, 27, 32, 37, 42, 47, 52, 57}) expected.add("1:" + p);
		assertEquals(expected, heard);
		onEdt(() -> {
			for (int i = 0; i < CellSymphony.MAXDISPLAYS; i++) cs.instrC[i].setSelectedIndex(0);
		});
	}

	// ---- plot options --------------------------------------------------------------------

	@Test
	void plotPopupsSetDotSizeGridsAndAxisParameter() throws Exception {
		int[][] c = {{400, 800, 120}, {200, 600, 40}};
		File f = FcsFiles.write(new File(dir, "options.fcs"), NAMES, STAINS, c);
		assertTrue(drop(f));
		onEdt(() -> {
			FCSDisplay dsp = plots()[0].dsp;
			paint(dsp);
			popup(dsp, 5, 5);
			assertTrue(dsp.pum.isVisible());
			dsp.miDotSize[3].doClick();
			assertEquals(3, dsp.dotSize);
			popup(dsp, 5, 5);
			dsp.miGrids.doClick();
			assertEquals(FCSDisplay.GRIDS, dsp.show & FCSDisplay.GRIDS);
			dsp.pum.setVisible(false);

			// the x axis label offers the parameter list
			java.awt.Rectangle label = dsp.parArea[0];
			popup(dsp, (int)label.getCenterX(), (int)label.getCenterY());
			assertTrue(dsp.parPum.isVisible());
			// The next parameter, wrapping round: 2 goes back to 0.
			int par = (plots()[0].parameter[0] + 1) % NAMES.length;
			dsp.miPar[par].doClick();
			assertEquals(par, plots()[0].parameter[0]);
			for (int j = 0; j < c.length; j++) assertEquals(c[j][par] / 4, plots()[0].dArray[j].x);
			dsp.parPum.setVisible(false);

			// the 3D plot has no grids item
			FCSDisplay dsp3 = plots()[2].dsp;
			assertFalse(Arrays.asList(dsp3.pum.getComponents()).contains(dsp3.miGrids));
		});
	}

	@Test
	void draggingThe3DPlotRotatesAndKeepsTiltWithin0To90() throws Exception {
		File f = FcsFiles.write(new File(dir, "drag.fcs"), NAMES, STAINS, cells(3, 400));
		assertTrue(drop(f));
		onEdt(() -> {
			FCSDisplay dsp3 = plots()[2].dsp;
			int rot = cs.fs.scale[FileSpec.ROT];
			mouse(dsp3, MouseEvent.MOUSE_PRESSED, 100, 100, false);
			// 150 down would carry tilt past 90, so it stops there; rotation follows the 40
			// across.
			mouse(dsp3, MouseEvent.MOUSE_DRAGGED, 140, 250, false);
			assertEquals(rot + 40, cs.fs.scale[FileSpec.ROT]);
			assertEquals(90, cs.fs.scale[FileSpec.TILT]);
			// Far up the other way stops tilt at 0; rotation now stands 30 from where it began.
			mouse(dsp3, MouseEvent.MOUSE_DRAGGED, 130, -300, false);
			assertEquals(rot + 30, cs.fs.scale[FileSpec.ROT]);
			assertEquals(0, cs.fs.scale[FileSpec.TILT]);
		});
	}

	// ---- help ----------------------------------------------------------------------------

	@Test
	void helpMenuShowsHelpText() throws Exception {
		onEdt(() -> {
			cs.helpi_1.doClick();
			assertTrue(cs.helper.isVisible());
			javax.swing.JTextArea text = find(cs.helper, javax.swing.JTextArea.class);
			assertTrue(text.getText().contains("Press the 'Play' button"));
			cs.helper.setVisible(false);
		});
	}

	// ---- compensation --------------------------------------------------------------------

	@Test
	void spillIsCompensatedInPlotsAndNotes() throws Exception {
		// true values t; the file holds o = S t with S = [[1, 0.5], [0.25, 1]]
		int[][] t = {{500, 300}, {200, 600}};
		int[][] o = new int[t.length][];
		for (int j = 0; j < t.length; j++)
			o[j] = new int[] {t[j][0] + t[j][1] / 2, t[j][0] / 4 + t[j][1], 400};
		FileSpec fs = loadFl1Fl2("comp.fcs", o, "SPILL", "2,FL1,FL2,1,0.5,0.25,1", "APPLY COMPENSATION", "TRUE");
		onEdt(() -> {
			GDisplay gd = plots()[0];
			for (int j = 0; j < t.length; j++) {
				// The plot shows the true values, as though nothing had spilled.
				assertEquals(fs.channelValueS(t[j][0], 0), gd.dArray[j].x);
				assertEquals(fs.channelValueS(t[j][1], 1), gd.dArray[j].y);
			}
		});
		assertTrue(fs.prelude());
		for (int j = 0; j < t.length; j++) {
			Note n = fs.getNextNote(1, 1, -1, true);
			assertEquals((int)(fs.channelValueS(t[j][1], 1) / 256.0 * 127), n.pitch);
		}
		fs.postlude();
	}

	// ---- a 2D plot shows only the current file's cells -----------------------------------

	@Test
	void dotPlotDrawsOnlyTheCurrentFilesCells() throws Exception {
		File big = FcsFiles.write(new File(dir, "big.fcs"), NAMES, STAINS, cells(40, 900));
		File small = FcsFiles.write(new File(dir, "small.fcs"), NAMES, STAINS, cells(10, 160));
		// plain square dots, no volume
		onEdt(() -> select(cs.volumeC, 0));
		assertTrue(drop(big));
		// small is loaded after big, into the same plot windows.
		assertTrue(drop(small));
		onEdt(() -> {
			FCSDisplay dsp = plots()[1].dsp;
			BufferedImage img = paint(dsp);
			// the big file's cells sat at channel 225 of 256 on every axis, the small one's at 40
			assertTrue(inkAround(img, dsp, 40) > 0, "the small file's cells are drawn");
			assertEquals(0, inkAround(img, dsp, 225), "no cells left over from the big file");
		});
	}

	// ---- helpers -------------------------------------------------------------------------

	/** n cells with every parameter at the value given. */
	static int[][] cells(int n, int value) {
		int[][] c = new int[n][];
		for (int j = 0; j < n; j++) c[j] = new int[] {value, value, value};
		return c;
	}

	/** Loads a file of FL1, FL2 and FSC, with FL1 as Pitch1 and FL2 as Pitch2. */
	static FileSpec loadFl1Fl2(String name, int[][] cells, String... extra) throws Exception {
		String[] names = {"FL1", "FL2", "FSC"};
		assertTrue(drop(FcsFiles.write(new File(dir, name), names, null, cells, extra)));
		onEdt(() -> {
			select(cs.pitchC[0], 0);
			select(cs.pitchC[1], 1);
		});
		return cs.fs;
	}

	/** Selects the item so that the chooser fires, even when it is selected already. */
	static void select(JComboBox box, int index) {
		if (box.getSelectedIndex() == index) box.setSelectedIndex(index == 0 ? 1 : 0);
		box.setSelectedIndex(index);
	}

	interface Step {
		void run() throws Exception;
	}

	static void onEdt(Step step) throws Exception {
		Throwable[] thrown = new Throwable[1];
		// Caught here, so a failure reaches the test as it was, not wrapped by invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		// Errors such as failed assertions are rethrown as they are.
		if (thrown[0] instanceof Error) throw (Error)thrown[0];
		if (thrown[0] != null) throw (Exception)thrown[0];
	}

	/** Drops the files onto the tree as a file manager would, through its transfer handler. */
	static boolean drop(File... files) throws Exception {
		// Stands in for a file manager's drop without drag and drop itself; only the file list
		// flavour is offered.
		Transferable list = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		boolean[] done = new boolean[1];
		onEdt(() -> {
			TransferHandler th = cs.fileView.tree.getTransferHandler();
			// importData checks canImport itself, as it does for a paste.
			done[0] = th.importData(new TransferHandler.TransferSupport(cs.fileView.tree, list));
		});
		return done[0];
	}

	/** The tree node of the folder that holds the file. */
	static DefaultMutableTreeNode parentOf(File file) {
		Enumeration<?> e = cs.fileView.top.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			// The first match in depth-first order wins; the result is null for the root or for a
			// file not in the tree.
			if (file.equals(node.getUserObject())) return (DefaultMutableTreeNode)node.getParent();
		}
		return null;
	}

	/** Runs the step, answering the message that it shows; returns the message's text. */
	static String answerMessage(Step step) throws Exception {
		String[] said = new String[1];
		watching(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (said[0] == null && w instanceof Message && w.isShowing()) {
					said[0] = find((Message)w, javax.swing.JLabel.class).getText();
					// The click is queued on the event thread rather than made from this polling
					// thread.
					SwingUtilities.invokeLater(() -> ((Message)w).ackButton.doClick());
				}
		}, step);
		return said[0];
	}

	static List<File> treeFiles() {
		List<File> files = new ArrayList<>();
		Enumeration<?> e = cs.fileView.top.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
			if (o instanceof File) files.add((File)o);
		}
		return files;
	}

	static List<Object> items(JComboBox box) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < box.getItemCount(); i++) l.add(box.getItemAt(i));
		return l;
	}

	static Object field(Object o, String name) {
		try {
			// Only fields declared on the object's own class are found; a missing name fails the
			// test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static GDisplay[] plots() {
		return (GDisplay[])field(cs, "gd");
	}

	static FCMPlayer player() {
		return (FCMPlayer)field(cs, "player");
	}

	/**
	 * Runs the step on the event thread while watching the synthesizer's voices; returns
	 * each voice heard as "channel:note:program".
	 */
	static Set<String> listen(Step step) throws Exception {
		Synthesizer synth = player().synthR;
		// Filled from the polling thread.
		Set<String> heard = new ConcurrentSkipListSet<>();
		watching(() -> {
			for (VoiceStatus v : synth.getVoiceStatus())
				if (v.active) heard.add(v.channel + ":" + v.note + ":" + v.program);
		}, () -> onEdt(step));
		return heard;
	}

	/** Runs the step while a second thread calls poll every 2 ms, until the step is done. */
	static void watching(Runnable poll, Step step) throws Exception {
		boolean[] on = {true};
		Thread watch = new Thread(() -> {
			while (on[0]) {
				poll.run();
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watch.start();
		try {
			step.run();
		} finally {
			on[0] = false;
			// Waits, so that no poll runs after this returns.
			watch.join();
		}
	}

	static BufferedImage paint(FCSDisplay dsp) {
		BufferedImage img = new BufferedImage(dsp.getWidth(), dsp.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		dsp.fullPaint = true;
		dsp.paint(g);
		g.dispose();
		return img;
	}

	/**
	 * Counts the pixels not in the background colour within 6 of where a dot at the given
	 * channel on both axes lands: the plot area starts 35 from the left and 30 from the
	 * bottom, with 10 to spare at the right and top.
	 */
	static int inkAround(BufferedImage img, FCSDisplay dsp, int channel) {
		// For example, a width of 301 leaves 256 pixels, one per channel, so channel 40 lands at x
		// 75.
		int x = 35 + channel * (dsp.getWidth() - 45) / 256;
		int y = dsp.getHeight() - 30 - channel * (dsp.getHeight() - 40) / 256;
		int bg = dsp.getBackground().getRGB(), ink = 0;
		// There is no bounds check: the spot must lie at least 6 pixels inside the image.
		for (int i = x - 6; i <= x + 6; i++)
			for (int k = y - 6; k <= y + 6; k++)
				if (img.getRGB(i, k) != bg) ink++;
		return ink;
	}

	static void popup(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, true);
	}

	static void mouse(Component c, int id, int x, int y, boolean popup) {
		int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		int mask = popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		// A drag names no button; the held button shows only in the mask.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, popup,
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
	}

	static <T> T find(java.awt.Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			// Searches depth first, and the first match wins.
			if (type.isInstance(k)) return type.cast(k);
			if (k instanceof java.awt.Container) {
				T t = find((java.awt.Container)k, type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
