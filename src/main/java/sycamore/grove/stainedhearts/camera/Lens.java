package sycamore.grove.stainedhearts.camera;

/**
 * The camera's lens: zoom is the eye's distance from the centre along +Z.
 */
public class Lens {
	public float zoom;
}
