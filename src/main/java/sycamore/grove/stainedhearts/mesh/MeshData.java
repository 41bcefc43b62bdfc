/*
 * Collects rows of floats read from a stream into four groups (rotation, position, mesh and
 * mesh-state ops) plus a header of time and index settings. load reads tagged entries and parses
 * each op entry as a row count, then rows of a length followed by that many floats. It hands every
 * row to the matching add method, which appends it to a growing list. The build methods, or finish
 * for all four, copy each non-empty list into a fixed array and drop the list. After that, further
 * adds to that group are ignored.
 */
package sycamore.grove.stainedhearts.mesh;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MeshData {
    /**
     * Filled only by the matching build method; a group that never received a row keeps its array
     * null.
     */
    public float[][]
            rotationOps,
            positionOps,
            meshOps,
            meshStateOps;

    /**
     * Growing row lists fed by the add methods; each is set to null once its group is built, so it
     * must not be read afterwards.
     */
    ArrayList< float[]>
            rotationOpList = new ArrayList< float[]>(),
            positionOpList = new ArrayList< float[]>(),
            meshOpList = new ArrayList< float[]>(),
            meshStateOpList = new ArrayList< float[]>();

    /**
     * Header values keep these defaults until load meets a 421 entry; readChar takes two bytes, so
     * each mode is one UTF-16 character.
     */
    public char
            timeMode = 'N';
    public int
            timeRange = 0,
            timeBase = 0,
            timeFixed = 0;
    public char
            indexMode = 'N';
    public int
            indexValue = -1,
            indexBase = 0;

    // STATUS
    boolean
            finished = false;

    // VAR
    public boolean
            hasRotationOps,
            hasPositionOps,
            hasMeshOps,
            hasMeshStateOps;
    /**
     * Once a flag is true, that group's add method stops accepting rows and its build method does
     * nothing.
     */
    public boolean
            rotationOpsBuilt,
            positionOpsBuilt,
            meshOpsBuilt,
            meshStateOpsBuilt;
    /**
     * Loop counters and parse state are fields rather than locals, so every method call on one
     * instance shares them.
     */
    int
            rotationOpIndex,
            positionOpIndex,
            meshOpIndex,
            meshStateOpIndex,
            entryIndex,
            arrayIndex,
            valueIndex,
            sectionType,
            sectionCount;
    /**
     * A fresh array is made for each row read, so rows already handed to an add method are never
     * overwritten.
     */
    float[]
            rowBuffer;


    public MeshData() {}

    /**
     * Puts the list's row arrays into rotationOps in list order, then drops the list. With no rows
     * added it leaves rotationOps null and rotationOpsBuilt false, so a later call can still build
     * once rows arrive.
     */
    public void buildRotationOps() {
        if (!rotationOpsBuilt && hasRotationOps) {
            rotationOps = new float[rotationOpList.size()][];
            for (rotationOpIndex = 0; rotationOpIndex < rotationOpList.size(); ++rotationOpIndex)
                rotationOps[rotationOpIndex] = rotationOpList.get(rotationOpIndex);
            rotationOpList = null;
            rotationOpsBuilt = true;
        }
    }

    /**
     * Reads exactly four entries, each starting with an int tag, whatever those tags are; a stream
     * that ends early throws EOFException. Rows stay in lists until finish or a build method turns
     * them into arrays.
     */
    public void load(DataInputStream in) throws IOException {
        for (entryIndex = 0; entryIndex < 4; entryIndex++) {
            sectionType = in.readInt();
            switch (sectionType) {
                // Header entry: the fields come in the fixed order below, and ints are big-endian
                // as DataInputStream reads them.
                case 421:
                    // read header
                    timeMode = in.readChar();
                    timeRange = in.readInt();
                    timeBase = in.readInt();
                    timeFixed = in.readInt();
                    indexMode = in.readChar();
                    indexValue = in.readInt();
                    indexBase = in.readInt();
                    break;

                case 422:
                    // read mesh ops
                    sectionCount = in.readInt();
                    // A count of zero or less adds no rows and consumes only the count itself.
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            // Each row is an int length and then that many floats; a negative
                            // length makes this allocation throw NegativeArraySizeException.
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addMeshOps(rowBuffer);
                        }
                    }
                    break;

                case 423:
                    // read position ops
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addPositionOps(rowBuffer);
                        }
                    }
                    break;

                case 424:
                    // read rotation ops
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addRotationOps(rowBuffer);
                        }
                    }
                    break;

                case 425:
                    // read mesh state ops
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addMeshStateOps(rowBuffer);
                        }
                    }
                    break;

                default:
                    // An unknown tag is printed and nothing more is read for that entry, so the
                    // next iteration reads the following four bytes as the next tag.
                    System.out.println(sectionType + " wrong!");
                    break;
            }
        }
    }

    /**
     * Rows arriving after the group is built are dropped without notice; otherwise the row is
     * stored by reference and the group marked as present.
     */
    public void addRotationOps(float[] floatArray) {
        if (!rotationOpsBuilt) {
            rotationOpList.add(floatArray);
            hasRotationOps = true;
        }
    }

    public void buildPositionOps() {
        if (!positionOpsBuilt && hasPositionOps) {
            positionOps = new float[positionOpList.size()][];
            for (positionOpIndex = 0; positionOpIndex < positionOpList.size(); ++positionOpIndex)
                positionOps[positionOpIndex] = positionOpList.get(positionOpIndex);
            positionOpList = null;
            positionOpsBuilt = true;
        }
    }

    public void addPositionOps(float[] floatArray) {
        if (!positionOpsBuilt) {
            positionOpList.add(floatArray);
            hasPositionOps = true;
        }
    }

    public void buildMeshOps() {
        if (!meshOpsBuilt && hasMeshOps) {
            meshOps = new float[meshOpList.size()][];
            for (meshOpIndex = 0; meshOpIndex < meshOpList.size(); ++meshOpIndex)
                meshOps[meshOpIndex] = meshOpList.get(meshOpIndex);
            meshOpList = null;
            meshOpsBuilt = true;
        }
    }

    public void addMeshOps(float[] floatArray) {
        if (!meshOpsBuilt) {
            meshOpList.add(floatArray);
            hasMeshOps = true;
        }
    }

    public void buildMeshStateOps() {
        if (!meshStateOpsBuilt && hasMeshStateOps) {
            meshStateOps = new float[meshStateOpList.size()][];
            for (meshStateOpIndex = 0; meshStateOpIndex < meshStateOpList.size(); ++meshStateOpIndex)
                meshStateOps[meshStateOpIndex] = meshStateOpList.get(meshStateOpIndex);
            meshStateOpList = null;
            meshStateOpsBuilt = true;
        }
    }

    /**
     * Builds all four row lists into their arrays.
     */
    public void finish() {
        buildRotationOps();
        buildPositionOps();
        buildMeshOps();
        buildMeshStateOps();
        finished = true;
    }

    public void addMeshStateOps(float[] floatArray) {
        if (!meshStateOpsBuilt) {
            meshStateOpList.add(floatArray);
            hasMeshStateOps = true;
        }
    }
}
