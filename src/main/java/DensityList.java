/*
 * Keeps Cell objects in a Vector sorted by descending density. orderInsert puts each new cell
 * after every cell of equal or greater density, so equal densities stay in insertion order.
 */
import java.util.Vector;

public class DensityList extends Vector {
	public DensityList(int capacity) {
		super(capacity);
	}

	public void orderInsert(int num, float density) {
		orderInsert(new Cell(num, density));
	}

	public void orderInsert(Cell newCell) {
		try {
			int i;
			for (i = 0; i < elementCount; i++) {
				Cell thisCell = (Cell)elementAt(i);
				if (newCell.density > thisCell.density) break;
			}

			if (i < elementCount)
				insertElementAt(newCell, i);
			else addElement(newCell);
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			System.err.println("Array Index out of bounds in orderInsert!");
		}
	}
}
