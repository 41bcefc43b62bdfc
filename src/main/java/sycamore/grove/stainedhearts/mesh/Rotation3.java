package sycamore.grove.stainedhearts.mesh;

/**
 * X, Y and Z values: angles in degrees for a rotation, or coordinates for a position, a velocity
 * or a camera point.
 */
public class Rotation3 {

    public float
            x = 0,
            y = 0,
            z = 0;

    public Rotation3() {}
}
