/*
 * Serializable point with integer x, y and z coordinates, plus byte fields gCol, rCol, hCol, clCol
 * and size.
 */
import java.io.Serializable;

public class Dot3D implements Serializable {

	public int x, y, z;
	public byte gCol, rCol, hCol, clCol, size;

	public Dot3D(int x, int y, int z, byte g, byte r, byte h, byte cl, byte s) {
		this.x = x;
		this.y = y;
		this.z = z;
		gCol = g;
		rCol = r;
		hCol = h;
		clCol = cl;
		size = s;
	}
}
