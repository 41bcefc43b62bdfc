/*
 * Plain holder of three float coordinates, each zero until assigned.
 */
package sycamore.grove.stainedhearts.mesh;

public class Vector3 {
    public float
            posX;
    public float
            posY;
    public float
            posZ;

    public Vector3() {}
}
