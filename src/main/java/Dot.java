/*
 * Serializable point with integer x and y coordinates, plus byte fields gCol, rCol, hCol, clCol
 * and size.
 */
import java.io.Serializable;

public class Dot implements Serializable {

	public int x, y;
	public byte gCol, rCol, hCol, clCol, size;

	public Dot(int x, int y, byte g, byte r, byte h, byte cl, byte s) {
		this.x = x;
		this.y = y;
		gCol = g;
		rCol = r;
		hCol = h;
		clCol = cl;
		size = s;
	}
}
