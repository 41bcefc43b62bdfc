package sycamore.grove.stainedhearts.mesh;

/**
 * Rotation angles in degrees.
 */
public class Rotation3 {

    public float
            rotX = 0,
            rotY = 0,
            rotZ = 0;

    public Rotation3() {}
}
