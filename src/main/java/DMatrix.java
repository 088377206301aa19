/**
 * Holds a dense double matrix whose allocated size can exceed its logical size (rows by columns),
 * with products and an in-place inversion. The multiply methods read only the logical size and
 * return null when dimensions do not match; invert works on the leading n by n block.
 */
public class DMatrix {
	public int rows, columns;
	/**
	 * Allocated size; set keeps the logical size within these bounds.
	 */
	private int rowsMax, columnsMax;

	public double [][] m;

	public DMatrix(int rMax, int cMax) {
		m = new double[rMax][cMax];
		rowsMax = rMax;
		columnsMax = cMax;
		rows = 0;
		columns = 0;
	}

	/**
	 * Copies the array, taking the width from the first row; the logical size equals the copied
	 * size, and a null input gives a null array with zero sizes.
	 */
	public DMatrix(float[][] fm) {
		if (fm != null) {
			rowsMax = fm.length;
			columnsMax = fm[0].length;
			m = new double[rowsMax][columnsMax];
			for (int i = 0; i < rowsMax; i++) {
				for (int j = 0; j < columnsMax; j++)
				m[i][j] = fm[i][j];
			}
			rows = rowsMax;
			columns = columnsMax;
		} else {
			rowsMax = 0;
			columnsMax = 0;
			m = null;
			rows = rowsMax;
			columns = columnsMax;
		}
	}

	public DMatrix(double[][] dm) {
		if (dm != null) {
			rowsMax = dm.length;
			columnsMax = dm[0].length;
			m = new double[rowsMax][columnsMax];
			for (int i = 0; i < rowsMax; i++) {
				for (int j = 0; j < columnsMax; j++)
				m[i][j] = dm[i][j];
			}
			rows = rowsMax;
			columns = columnsMax;
		} else {
			rowsMax = 0;
			columnsMax = 0;
			m = null;
			rows = rowsMax;
			columns = columnsMax;
		}
	}

	public static DMatrix MMultiply(DMatrix A, DMatrix B) {
		int i, j, k;

		if (A.columns != B.rows) {
			return null;
		}

		// The result is allocated exactly A.rows by B.columns, and set makes the whole allocation
		// logical.
		DMatrix C = new DMatrix(A.rows, B.columns);
		C.set(A.rows, B.columns);

		for (i = 0; i < A.rows; i++) {
			for (j = 0; j < B.columns; j++) {
				double element = 0.0;

				for (k = 0; k < B.rows; k++) {
					element += A.m[i][k]*B.m[k][j];
				}
				C.m[i][j] = element;
			}
		}

		return C;
	}

	/**
	 * Multiplies the transpose of A by B without forming it: C[i][j] is the sum over k of A[k][i]
	 * times B[k][j]; a 3x2 A and a 3x4 B give a 2x4 result.
	 */
	public static DMatrix MMultiplyAtB(DMatrix A, DMatrix B) {

		if (A.rows != B.rows) {
			return null;
		}

		DMatrix C = new DMatrix(A.columns, B.columns);
		C.set(A.columns, B.columns);
		for (int i = 0; i < A.columns; i++) {
			for (int j = 0; j < B.columns; j++) {
				double element = 0.0;

				for (int k = 0; k < B.rows; k++) {
					element += A.m[k][i]*B.m[k][j];
				}
				C.m[i][j] = element;
			}
		}

		return C;
	}

	/**
	 * Multiplies A by the transpose of B: C[i][j] is the sum over k of A[i][k] times B[j][k]; a
	 * 2x3 A and a 4x3 B give a 2x4 result.
	 */
	public static DMatrix MMultiplyABt(DMatrix A, DMatrix B) {

		if (A.columns != B.columns) {
			return null;
		}

		DMatrix C = new DMatrix(A.rows, B.rows);
		C.set(A.rows, B.rows);

		for (int i = 0; i < A.rows; i++) {
			for (int j = 0; j < B.rows; j++) {
				double element = 0.0;

				for (int k = 0; k < B.columns; k++) {
					element += A.m[i][k]*B.m[j][k];
				}
				C.m[i][j] = element;
			}
		}

		return C;
	}

	/**
	 * Gauss-Jordan elimination with full pivoting replaces the leading n by n block with its
	 * inverse in place. Returns false for n out of range, for a column picked as pivot twice, or
	 * for a zero pivot; the matrix may already be altered then.
	 */
	public static boolean invert(DMatrix a, int n) {
		int irow = 0, icol = 0;

		if (n > a.rows || n > a.columns || n <= 0) {
			return false;
		}

		int indxc[] = new int[n];
		int indxr[] = new int[n];
		int ipiv[] = new int[n];

		for (int j = 0; j < n; j++)
			ipiv[j] = 0;

		for (int i = 0; i < n; i++) {
			double big = 0.0;
			// ipiv marks columns already used as pivots; the search takes the largest absolute
			// entry among unused rows and columns.
			for (int j = 0; j < n; j++) {
				if (ipiv[j] != 1) {
					for (int k = 0; k < n; k++) {
						if (ipiv[k] == 0) {
							double temp;

							if ((temp = Math.abs(a.m[j][k])) >= big) {
								big = temp;
								irow = j;
								icol = k;
							}
						} else if (ipiv[k] > 1) {
							return false;
						}
					}
				}
			}

			++(ipiv[icol]);

			// Swapping rows puts the pivot on the diagonal; indxr and indxc record the swap so it
			// can be undone at the end.
			if (irow != icol) {
				for (int l = 0; l < n; l++) {
					double temp = a.m[irow][l];
					a.m[irow][l] = a.m[icol][l];
					a.m[icol][l] = temp;
				}
			}

			indxr[i] = irow;
			indxc[i] = icol;

			if (a.m[icol][icol] == 0.0) return false;

			double pivinv = 1.0 / a.m[icol][icol];

			// Setting the pivot to 1 before scaling the row leaves 1/pivot in its place, which
			// builds the inverse in the same storage.
			a.m[icol][icol] = 1.0;

			int l;

			for (l = 0; l < n; l++)
				a.m[icol][l] *= pivinv;
			for (int ll = 0; ll < n; ll++) {
				if (ll != icol) {
					double dum = a.m[ll][icol];

					a.m[ll][icol] = 0.0;
					for (l = 0; l < n; l++)
						a.m[ll][l] -= a.m[icol][l] * dum;
				}
			}
		}

		// Undoes the row interchanges by swapping the matching columns, in reverse order.
		for (int l = (n - 1); l >= 0; l--) {
			if (indxr[l] != indxc[l]) {
				for (int k = 0; k < n; k++) {
					double temp = a.m[k][indxr[l]];
					a.m[k][indxr[l]] = a.m[k][indxc[l]];
					a.m[k][indxc[l]] = temp;
				}
			}
		}

		return true;
	}

	/**
	 * Returns the allocated size, not the logical one.
	 */
	public int getRows() {
		return rowsMax;
	}

	public int getColumns() {
		return columnsMax;
	}

	/**
	 * A value outside 0 to the allocated size is ignored and leaves the old logical size.
	 */
	public void set(int rows, int columns) {
		if (rows >= 0 && rows <= this.rowsMax)
			this.rows = rows;
		if (columns >= 0 && columns <= this.columnsMax)
			this.columns = columns;
	}
}
