/*
 * Holds a width and height set once by the constructor and read through getters.
 */
package unnamed;

/**
 * Width and height pair.
 */
public final class Dimensions {
	public Dimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public final int getWidth() {
		return this.width;
	}
	
	public final int getHeight() {
		return this.height;
	}
	
	// Members
	private int width, height;
}
