import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that playing rests on: how FileSpec turns a cell into a Note, and the matrix
 * inversion that compensation rests on.
 */
class FileSpecTest {
	@TempDir
	File dir;

	@Test
	void notesTakePitchAndVolumeFromTheCellAndEveryInstrumentHearsTheSameCell() throws Exception {
		// channels are value / 4 of 256; a note is channel / 256 * 127
		int[][] cells = {{512, 256, 1020}, {768, 1020, 256}};
		File f = FcsFiles.write(new File(dir, "notes.fcs"), new String[] {"FSC", "SSC", "FL1"}, null, cells);
		FileSpec fs = new FileSpec(f.getPath());
		assertTrue(fs.prelude());

		Note n = fs.getNextNote(1, 0, 1, false);
		// 512 is channel 128, and 128 / 256 * 127 = 63.5, giving 63. The volume comes from 256,
		// channel 64, giving 31.
		assertEquals(63, n.pitch);
		assertEquals(31, n.volume);
		// without a volume parameter the volume is fixed at half, 63
		n = fs.getNextNote(1, 2, -1, false);
		// 1020 is channel 255, giving 126.
		assertEquals(126, n.pitch);
		assertEquals(63, n.volume);
		// a muted instrument has no note but, as the last one, still moves on to the next cell
		assertNull(fs.getNextNote(1, -1, 1, true));
		n = fs.getNextNote(1, 0, 1, true);
		// The second cell: 768 is channel 192, giving 95.
		assertEquals(95, n.pitch);
		assertEquals(126, n.volume);
		fs.postlude();
	}

	@Test
	void aLongFileOfMoreThan64ParametersPlaysEveryCell() throws Exception {
		// 65 parameters, of which the first 64 are read, in 10000 cells: more data than
		// prelude's first buffer holds
		String[] names = new String[65];
		int[][] cells = new int[10000][65];
		for (int i = 0; i < names.length; i++) names[i] = "P" + i;
		for (int k = 0; k < cells.length; k++) {
			cells[k][0] = (k * 7) % 1000;
			cells[k][63] = 999 - k % 1000;
		}
		FileSpec fs = new FileSpec(FcsFiles.write(new File(dir, "long.fcs"), names, null, cells).getPath());
		assertTrue(fs.prelude());
		for (int[] cell : cells) {
			// Channels round to the nearest here, value / 4.
			Note want = new Note(Math.round(cell[0] / 4.0) / 256.0, Math.round(cell[63] / 4.0) / 256.0);
			Note n = fs.getNextNote(1, 0, 63, true);
			assertEquals(want.pitch, n.pitch);
			assertEquals(want.volume, n.volume);
		}
		fs.postlude();
	}

	@Test
	void invertNeedsPivotingAndRefusesASingularMatrix() {
		// The first pivot is 0, so inverting needs a row swap.
		double[][] m = {{0, 2, 0}, {1, 0, 0}, {0, 0.5, 4}};
		DMatrix a = new DMatrix(m);
		assertTrue(DMatrix.invert(a, 3));
		DMatrix product = DMatrix.MMultiply(new DMatrix(m), a);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(i == j ? 1.0 : 0.0, product.m[i][j], 1e-12);

		// The second row is twice the first, so the matrix is singular.
		assertFalse(DMatrix.invert(new DMatrix(new double[][] {{1, 2}, {2, 4}}), 2));
	}
}
