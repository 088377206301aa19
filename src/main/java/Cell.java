/**
 * Pairs a cell number with a density value; DensityList orders these by density.
 */
class Cell {
	int num;
	float density;
	public Cell(int num, float density) {
		this.num = num;
		this.density = density;
	}
}
