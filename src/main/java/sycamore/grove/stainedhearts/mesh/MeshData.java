package sycamore.grove.stainedhearts.mesh;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mesh data read in tagged sections, collected into lists, then frozen into arrays by the build
 * methods.
 */
public class MeshData {
    public float[][]
            rotationOps,
            positionOps,
            meshOps,
            meshStateOps;

    ArrayList< float[]>
            vertexList = new ArrayList< float[]>(),
            texCoordList = new ArrayList< float[]>(),
            colorList = new ArrayList< float[]>(),
            extraList = new ArrayList< float[]>();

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
    public boolean
            verticesBuilt,
            texCoordsBuilt,
            colorsBuilt,
            extrasBuilt;
    int
            vertexIndex,
            texCoordIndex,
            colorIndex,
            extraIndex,
            entryIndex,
            arrayIndex,
            valueIndex,
            sectionType,
            sectionCount;
    float[]
            rowBuffer;


    public MeshData() {}

    public void buildVertices() {
        if (!verticesBuilt && hasRotationOps) {
            // Each row array is stored by reference, not copied.
            rotationOps = new float[vertexList.size()][];
            for (vertexIndex = 0; vertexIndex < vertexList.size(); ++vertexIndex)
                rotationOps[vertexIndex] = vertexList.get(vertexIndex);
            // Once built, the list is dropped. Any later add is ignored because the built flag is
            // set.
            vertexList = null;
            verticesBuilt = true;
        }
    }

    /**
     * Exactly four sections are read, whatever their tags. An unknown tag is only logged, and its
     * body bytes are not skipped, so the reads that follow are misaligned.
     */
    public void load(DataInputStream in) throws IOException {
        for (entryIndex = 0; entryIndex < 4; entryIndex++) {
            sectionType = in.readInt();
            switch (sectionType) {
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
                    // read colors
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            // Each row is stored as an int length followed by that many floats. A
                            // negative length makes the array allocation throw.
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addColors(rowBuffer);
                        }
                    }
                    break;

                case 423:
                    // read texCoords
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addTexCoords(rowBuffer);
                        }
                    }
                    break;

                case 424:
                    // read vertices
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addVertices(rowBuffer);
                        }
                    }
                    break;

                case 425:
                    // read extras
                    sectionCount = in.readInt();
                    if (sectionCount > 0) {
                        for (arrayIndex = 0; arrayIndex < sectionCount; arrayIndex++) {
                            rowBuffer = new float[in.readInt()];
                            for (valueIndex = 0; valueIndex < rowBuffer.length; valueIndex++)
                                rowBuffer[valueIndex] = in.readFloat();
                            addExtras(rowBuffer);
                        }
                    }
                    break;

                default:
                    System.out.println(sectionType + " wrong!");
                    break;
            }
        }
    }

    public void addVertices(float[] floatArray) {
        if (!verticesBuilt) {
            vertexList.add(floatArray);
            hasRotationOps = true;
        }
    }

    public void buildTexCoords() {
        if (!texCoordsBuilt && hasPositionOps) {
            positionOps = new float[texCoordList.size()][];
            for (texCoordIndex = 0; texCoordIndex < texCoordList.size(); ++texCoordIndex)
                positionOps[texCoordIndex] = texCoordList.get(texCoordIndex);
            texCoordList = null;
            texCoordsBuilt = true;
        }
    }

    public void addTexCoords(float[] floatArray) {
        if (!texCoordsBuilt) {
            texCoordList.add(floatArray);
            hasPositionOps = true;
        }
    }

    public void buildColors() {
        if (!colorsBuilt && hasMeshOps) {
            meshOps = new float[colorList.size()][];
            for (colorIndex = 0; colorIndex < colorList.size(); ++colorIndex)
                meshOps[colorIndex] = colorList.get(colorIndex);
            colorList = null;
            colorsBuilt = true;
        }
    }

    public void addColors(float[] floatArray) {
        if (!colorsBuilt) {
            colorList.add(floatArray);
            hasMeshOps = true;
        }
    }

    public void buildExtras() {
        if (!extrasBuilt && hasMeshStateOps) {
            meshStateOps = new float[extraList.size()][];
            for (extraIndex = 0; extraIndex < extraList.size(); ++extraIndex)
                meshStateOps[extraIndex] = extraList.get(extraIndex);
            extraList = null;
            extrasBuilt = true;
        }
    }

    /**
     * Builds all four row lists into their arrays.
     */
    public void finish() {
        buildVertices();
        buildTexCoords();
        buildColors();
        buildExtras();
        finished = true;
    }

    public void addExtras(float[] floatArray) {
        if (!extrasBuilt) {
            extraList.add(floatArray);
            hasMeshStateOps = true;
        }
    }
}
