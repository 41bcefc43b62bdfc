/*
 * Keeps a tree of drawable shapes, each driven by its own copies of shared mesh buffers and
 * frame-based motion scripts. Mesh buffer and motion IDs are first staged in lists with the add
 * methods. initialize then turns them into fixed arrays and recurses into children.
 * loadMeshBuffers and loadMotionPotions build per-shape copies from shared source arrays, and
 * setShader and setCamera pass the renderer and camera down the tree. On each update, updateMotion
 * applies the current frame of every potion that is due, then picks the next frame and its due
 * time. Once an array is built, its staging list is set to null and later adds are dropped.
 */
package sycamore.grove.stainedhearts.shapes;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import sycamore.grove.stainedhearts.ShaderRenderer;
import sycamore.grove.stainedhearts.asset.Asset;
import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.asset.MotionPotion;
import sycamore.grove.stainedhearts.camera.Camera;
import sycamore.grove.stainedhearts.mesh.Rotation3;

/**
 * Subclasses supply release, update, draw and initMotionPotions; Shape's update and draw do
 * nothing until the camera or shader is set and the mesh buffers are locked, so the load and set
 * calls here must come first.
 */
public abstract class ShapeBase {
    /**
     * Set by the parent's initialize to this shape's position in the parent's children array, and
     * printed in the log messages of the add methods.
     */
    public int index;
    // stored indices applied to mesh buffers by mesh op modes 4-7
    public int storedPositionIndex, storedNormalIndex, storedTexCoordIndex, storedColorIndex;
    /**
     * Translation that Shape.draw applies after modelMatrix. It is overwritten or shifted by
     * positionOps, and Shape.update also adds velocity.y to y on each update.
     */
    public Rotation3 position = new Rotation3();
    /**
     * Per-axis angles passed to Matrix.rotateM, which takes degrees, applied in X, Y, Z order in
     * Shape.draw.
     */
    public Rotation3 rotation = new Rotation3();
    /**
     * Is not integrated here; it is read only by positionOps rows whose source column is 2, and by
     * Shape.update for the y axis.
     */
    public Rotation3 velocity = new Rotation3();
    /**
     * Read by rotationOps rows with source 2. Shape sets z to 45, so a set row on z snaps
     * rotation.z to 45, and an add row turns z by 45 each time its frame fires.
     */
    public Rotation3 defaultRotation = new Rotation3();
    /**
     * Stays null until buildMotionPotions runs with at least one potion staged. updateMotion
     * checks motionPotionsLocked, but setMotionPotionActive and resetMotionPotions index it
     * directly, so call them only after loadMotionPotions has locked it.
     */
    MotionPotion[] motionPotions;
    /**
     * The mesh buffer numbers in meshOps column 1 and meshStateOps column 0 are positions in this
     * array, not source IDs. For example, if IDs 7 then 3 were added, entry 0 is built from source
     * 7 and entry 1 from source 3.
     */
    public MeshBuffer[] meshBuffers;
    /**
     * Each of these four flags only turns from false to true. Once it is true, the matching
     * staging list is null and the matching add call only logs, when logging is on.
     */
    public boolean meshBuffersLocked;
    public boolean meshBufferIDsBuilt;
    public boolean motionPotionsLocked;
    public boolean motionPotionIDsBuilt;
    /**
     * The same renderer object is handed to every child, so Shape.draw for each shape reuses its
     * matrix arrays. Each shape uploads its own result before the next one draws.
     */
    ShaderRenderer shader;
    /**
     * Indexes into the array passed to loadMeshBuffers, kept in the order addMeshBufferID received
     * them, duplicates included.
     */
    int[] meshBufferIDs;
    int[] motionPotionIDs;

    /**
     * Used only as the prefix of log messages; Shape replaces it with its own name.
     */
    String name = "Fool";
    /**
     * A single generator per shape feeds every random op, random frame jump and random frame delay
     * in updateMotion.
     */
    Random random = new Random();
    /**
     * Staging lists for the add methods. Each is set to null when its array is built, which is why
     * every add method tests the built or locked flag before touching its list.
     */
    ArrayList<Integer> meshIDList = new ArrayList<Integer>();
    ArrayList<MeshBuffer> meshBufferList = new ArrayList<MeshBuffer>();
    ArrayList<Integer> motionIDList = new ArrayList<Integer>();
    ArrayList<MotionPotion> motionPotionList = new ArrayList<MotionPotion>();
    ArrayList<ShapeBase> childList = new ArrayList<ShapeBase>();
    Camera camera;
    /**
     * Stays null until buildChildren runs. setShader and setCamera loop over it whenever
     * hasChildren is set, so with children they must be called after initialize, which builds it
     * first.
     */
    ShapeBase[] children;
    float[] tempMatrix = new float[16];
    /**
     * A 4x4 matrix of 16 floats, in the column-major layout of android.opengl.Matrix. Shape.draw
     * copies it as the starting matrix before it applies position and rotation.
     */
    public float[] modelMatrix = new float[16];
    public float spareValueA, spareValueB, spareValueC;

    /**
     * Loop counters are instance fields, not locals. Two loops on the same object that share a
     * counter must not nest: childShaderIndex serves both setShader and buildChildren,
     * motionStepIndex every op loop in updateMotion, and loadIndex both loops in loadMeshBuffers.
     */
    int meshIDIndex, meshBufferIndex, motionIDIndex, motionPotionIndex,
            childShaderIndex, childBuildIndex, childCameraIndex,
            motionPotionToggleIndex, motionResetIndex, motionInitIndex,
            loadIndex, motionLoadIndex, motionUpdateIndex, motionStepIndex;
    /**
     * A dirty flag means at least one add happened since construction, and each build method does
     * nothing without it. hasChildren gates every walk over children, while shaderSet and
     * cameraSet gate Shape's draw and update.
     */
    boolean meshIDsDirty, meshBuffersDirty, motionIDsDirty, motionPotionsDirty,
            hasChildren, shaderSet, cameraSet,
            spareFlagA, spareFlagB, spareFlagC;
    int spareCount;
    int spareIndex;
    /**
     * Both are overwritten by the parent's values during the parent's initialize, so a child's own
     * setLogging call before that is lost.
     */
    boolean loggingEnabled;
    String logTag = "Not Set";

    /**
     * Copies the staged IDs into an int array, once. With no IDs staged, the array stays null and
     * meshBufferIDsBuilt stays false, so loadMeshBuffers then copies nothing for this shape. A
     * second call does nothing because of the built flag.
     */
    protected void buildMeshBufferIDs(){
        if (!meshBufferIDsBuilt) {
            if (meshIDsDirty) {
                meshBufferIDs = new int[meshIDList.size()];
                for (meshIDIndex = 0; meshIDIndex < meshIDList.size(); meshIDIndex++){
                    meshBufferIDs[meshIDIndex] = meshIDList.get(meshIDIndex);
                }
                // From here on, addMeshBufferID must not touch the list; it is kept away by
                // testing meshBufferIDsBuilt first.
                meshIDList = null;
                meshBufferIDsBuilt = true;
            }
        }
    }

    /**
     * Overwrites all three axes. Later positionOps, or Shape.update on y, may change them again
     * before the next draw.
     */
    public void setPosition(float x, float y, float z){
        position.x = x;
        position.y = y;
        position.z = z;
    }

    /**
     * No range check is made here. An ID past the end of the array later given to loadMeshBuffers
     * throws ArrayIndexOutOfBoundsException there. A repeated ID yields two separate MeshBuffer
     * objects.
     */
    public void addMeshBufferID(int id){
        if( !meshBufferIDsBuilt){
            meshIDList.add(id);
            meshIDsDirty = true;
        }
        if (meshBufferIDsBuilt) {
            if (loggingEnabled) {
                Log.d(logTag, name + " " + index + " is meshBufferIDsBuilt");
            }
        }
    }

    /**
     * Sets active to 1 or 0 for the potion at the given position. Any other potion is cleared only
     * when reset is true. With three potions, index 1, active true and reset true, the flags
     * become 0, 1, 0; with reset false the other two keep their values. An index out of range
     * matches nothing. activeIndex and elapsedTime are left as they are, so a reactivated potion
     * resumes at its current frame once its due time passes.
     */
    public void setMotionPotionActive(int index, boolean active, boolean reset){
        for (motionPotionToggleIndex = 0; motionPotionToggleIndex < motionPotions.length; motionPotionToggleIndex++){
            if (motionPotionToggleIndex == index){
                if (active){
                    motionPotions[motionPotionToggleIndex].active = 1;
                } else {
                    motionPotions[motionPotionToggleIndex].active = 0;
                }
            } else {
                // Reset here only clears active; it does not call MotionPotion.reset().
                if (reset) {
                    motionPotions[motionPotionToggleIndex].active = 0;
                }
            }
        }
    }

    /**
     * For each due and active potion, this applies one frame per call, in a fixed order: meshOps,
     * meshStateOps, positionOps, rotationOps, then the move to the next frame and the new due
     * time. Rows run in array order, so a later row on the same target wins, or adds on top.
     * elapsed must come from the same clock on every call, because due times are stored as
     * absolute values of it.
     */
    public void updateMotion(long elapsed){
        if (motionPotionsLocked){
            for (motionUpdateIndex = 0; motionUpdateIndex < motionPotions.length; motionUpdateIndex++){
                // elapsedTime is the absolute time at which the potion's current frame fires. A
                // potion stopped at the end of its loops holds 0, so once it is reactivated it
                // fires on the very next call.
                if (elapsed >= motionPotions[motionUpdateIndex].elapsedTime){
                    if( motionPotions[motionUpdateIndex].active == 1){
                        // activeIndex must lie inside frames. The indexValue and indexBase fields
                        // that jumps use below must keep it there, or this lookup throws on the
                        // next firing.
                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].hasMeshOps){
                            // meshOps rows:
                            // [0] target 0=position 1=texCoord 2=color 3=normal 4=toggle
                            // [1] mesh buffer index
                            // [2] mode 0=random 1=set 2=enable 3=disable 4-7=stored index
                            // [3] value or random range, [4] random base
                            for (motionStepIndex = 0; motionStepIndex < motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps.length; motionStepIndex++){
                                // Mode 0 picks random.nextInt(column 3) plus column 4. For
                                // example, a range of 4 and a base of 2 give an index from 2 to 5.
                                // Column 3 must be at least 1 after the int cast, or nextInt
                                // throws IllegalArgumentException. Column 1 is also truncated to
                                // pick the meshBuffers entry.
                                if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 0){
                                    // Only targets 0 to 3 match here. A target 4 row with mode 0
                                    // or 1 matches none of them and does nothing, because modes 0
                                    // and 1 are tested before the toggle branch.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 0){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setPositionIndex(random.nextInt((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] ) + (int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][4]);
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 1){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setTexCoordIndex(random.nextInt((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] ) + (int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][4]);
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 2){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setColorIndex(random.nextInt((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] ) + (int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][4]);
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 3){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setNormalIndex(random.nextInt((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] ) + (int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][4]);
                                    }
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 1){
                                    // The value in column 3 is truncated by the cast, so 2.7 sets
                                    // index 2.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 0){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setPositionIndex((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] );
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 1){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setTexCoordIndex((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] );
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 2){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setColorIndex((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] );
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 3){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setNormalIndex((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][3] );
                                    }
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][0] == 4){
                                    //Toggles
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 2){
                                        // The toggle branch is reached only when the mode is
                                        // neither 0 nor 1; mode 2 enables, mode 3 disables, and
                                        // other modes with target 4 do nothing. Modes 4 to 7 are
                                        // therefore reached only when the target is not 4. They
                                        // ignore the target column and choose the attribute by
                                        // mode, from the stored* fields: 4 position, 5 texCoord, 6
                                        // color, 7 normal.
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setEnabled(true);
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 3){
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setEnabled(false);
                                    }
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 4){
                                    // stored index
                                    meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setPositionIndex(storedPositionIndex );
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 5){
                                    // stored index
                                    meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setTexCoordIndex(storedTexCoordIndex );
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 6){
                                    // stored index
                                    meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setColorIndex(storedColorIndex );
                                } else if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][2] == 7){
                                    // stored index
                                    meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshOps[motionStepIndex][1]].setNormalIndex(storedNormalIndex);
                                }
                            }
                        }
                        // MeshBuffer.positionEnabled, texCoordEnabled, colorEnabled, normalEnabled
                        // this sets enabled / disabled state of each state
                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].hasMeshStateOps){
                            // Row layout: column 0 is the meshBuffers entry, column 1 the
                            // attribute (0 position, 1 texCoord, 2 color, 3 normal), and column 2
                            // is nonzero to enable. For example, the row 1, 2, 0 turns color off
                            // on meshBuffers[1].
                            for (motionStepIndex = 0; motionStepIndex < motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps.length; motionStepIndex++){
                                // Attribute codes outside 0 to 3 fall through the switch and leave
                                // the buffer untouched.
                                switch ((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][1]){
                                    case 0:
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][0]].positionEnabled = (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][2] != 0);
                                        break;
                                    case 1:
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][0]].texCoordEnabled = (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][2] != 0);
                                        break;
                                    case 2:
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][0]].colorEnabled = (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][2] != 0);
                                        break;
                                    case 3:
                                        meshBuffers[(int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][0]].normalEnabled = (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].meshStateOps[motionStepIndex][2] != 0);
                                        break;
                                }
                            }
                        }
                        // positionOps rows:
                        // [0] axis, [1] 0=set 1=add, [2] 0=random 1=value 2=velocity
                        // [3] value or random max, [4] random min
                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].hasPositionOps) {
                            // Random values are nextFloat() times (max minus min) plus min, which
                            // lies in [min, max). For example, axis 1, mode 0, source 0, max 3 and
                            // min -1 with nextFloat 0.5 set y to 0.5 times 4 minus 1, which is 1.
                            for (motionStepIndex = 0; motionStepIndex < motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps.length; motionStepIndex++) {
                                // The set and add tests are separate ifs, but a row carries one
                                // mode value, so at most one runs; a mode other than 0 or 1 makes
                                // the row do nothing.
                                if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][1] == 0){
                                    // Set absolute
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 0){
                                        // Random
                                        switch ((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0]){
                                            // Axis values other than 0, 1 and 2 match no case, and
                                            // the row has no effect.
                                            case 0:
                                                position.x = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                                break;
                                            case 1:
                                                position.y = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                                break;
                                            case 2:
                                                position.z = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                                break;
                                        }
                                    }
                                    // The value is used as a float, with no truncation, unlike the
                                    // mesh indices above.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 1){
                                        switch ((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0]){
                                            case 0:
                                                position.x = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                                break;
                                            case 1:
                                                position.y = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                                break;
                                            case 2:
                                                position.z = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                                break;
                                        }
                                    }
                                    // Copies the velocity component into the position; it does not
                                    // add it.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 2){
                                        switch ((int)motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0]){
                                            case 0:
                                                position.x = velocity.x;
                                                break;
                                            case 1:
                                                position.y = velocity.y;
                                                break;
                                            case 2:
                                                position.z = velocity.z;
                                                break;
                                        }
                                    }
                                }
                                // Add rows build up over time. For example, axis 0, mode 1, source
                                // 1 with value 0.5 moves x by 0.5 each time the frame fires, so a
                                // looping potion keeps drifting.
                                if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][1] == 1){
                                    // Add to position
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 0){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 0){
                                            position.x += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4])  + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 1){
                                            position.y += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4])  + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 2){
                                            position.z += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4])  + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][4]);
                                        }
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 1){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 0){
                                            position.x += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 1){
                                            position.y += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 2){
                                            position.z += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][3];
                                        }
                                    }
                                    // Adds one velocity step per firing, not scaled by time, so
                                    // the frame delays set the real speed.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][2] == 2){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 0){
                                            position.x += velocity.x;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 1){
                                            position.y += velocity.y;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].positionOps[motionStepIndex][0] == 2){
                                            position.z += velocity.z;
                                        }
                                    }
                                }
                            }
                        }
                        // rotationOps
                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].hasRotationOps) {
                            // Columns match positionOps: 0 axis, 1 mode (0 set, 1 add), 2 source
                            // (0 random, 1 value, 2 defaultRotation), 3 value or max, 4 min.
                            for (motionStepIndex = 0; motionStepIndex < motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps.length; motionStepIndex++) {
                                // rotationMode
                                // 0=Set 1=Add
                                if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][1] == 0){
                                    // Set absolute
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 0){
                                        // Same [min, max) formula as for positions. For example,
                                        // max 90 and min 0 give an angle from 0 up to, but not
                                        // including, 90.
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z = (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4])  + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                    }
                                    // Column 3 is used as the angle in degrees, as a float.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 1){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                    }
                                    // Source 2 restores the axis from defaultRotation, which
                                    // undoes any angle built up by earlier add rows.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 2){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x = defaultRotation.x;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y = defaultRotation.y;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z = defaultRotation.z;
                                        }
                                    }
                                }
                                // Add rows accumulate on top of the current angle, and nothing
                                // here wraps it to a range.
                                if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][1] == 1){
                                    // Add to current rotation
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 0){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z += (random.nextFloat() * (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3] - motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4])  + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][4]);
                                        }
                                    }
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 1){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z += motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][3];
                                        }
                                    }
                                    // Adds the default angle on each firing. With Shape's 45 on z,
                                    // four firings turn rotation.z by 180.
                                    if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][2] == 2){
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 0){
                                            rotation.x += defaultRotation.x;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 1){
                                            rotation.y += defaultRotation.y;
                                        }
                                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].rotationOps[motionStepIndex][0] == 2){
                                            rotation.z += defaultRotation.z;
                                        }
                                    }
                                }
                            }
                        }
                        // IndexMode
                        // N=Next R=Random, any other mode jumps to indexValue
                        if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].indexMode != 'N') {
                            // The fields are read from the frame just applied, before activeIndex
                            // changes. For example, indexValue 3 and indexBase 2 jump to frame 2,
                            // 3 or 4. indexValue must be at least 1 for nextInt.
                            if (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].indexMode == 'R') {
                                motionPotions[motionUpdateIndex].activeIndex = random.nextInt(motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].indexValue) + motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].indexBase;
                            } else {
                                // Any index mode other than 'N' and 'R' jumps straight to
                                // indexValue. Jump modes never touch cycles, so on their own they
                                // never stop a potion.
                                motionPotions[motionUpdateIndex].activeIndex = motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].indexValue;
                            }
                        } else {
                            // Only 'N' frames move in order; leaving the last frame wraps to frame
                            // 0.
                            if (motionPotions[motionUpdateIndex].activeIndex == motionPotions[motionUpdateIndex].frames.length - 1) {
                                motionPotions[motionUpdateIndex].activeIndex = 0;
                                // A mode of 0 or less loops forever; a positive mode counts passes
                                // against loopCount.
                                if (motionPotions[motionUpdateIndex].mode > 0) {
                                    // With loopCount 3, the first two wraps raise cycles to 1 and
                                    // 2, and the third wrap stops the potion, so three full passes
                                    // play. A loopCount of 1 or 0 stops it at the first wrap.
                                    if (motionPotions[motionUpdateIndex].cycles < motionPotions[motionUpdateIndex].loopCount -1) {
                                        motionPotions[motionUpdateIndex].cycles++;
                                    } else {
                                        // activeIndex is already 0, so a later
                                        // setMotionPotionActive restarts from the first frame, and
                                        // the cleared due time lets it fire on the next call.
                                        motionPotions[motionUpdateIndex].active = 0;
                                        motionPotions[motionUpdateIndex].cycles = 0;
                                        motionPotions[motionUpdateIndex].elapsedTime = 0;
                                    }
                                }
                            } else {
                                // Moves to the next frame in array order.
                                motionPotions[motionUpdateIndex].activeIndex++;
                            }
                        }
                        // TimeMode
                        // R=Random F=Fixed
                        // A potion stopped above keeps its cleared due time.
                        if (motionPotions[motionUpdateIndex].active != 0 && motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].timeMode == 'R'){
                            // The delay comes from the frame just selected, so each frame's own
                            // time fields say how long to wait before it fires. For example,
                            // elapsed 1000, timeBase 200 and timeRange 100 give a due time from
                            // 1200 to 1299. timeRange must be at least 1.
                            motionPotions[motionUpdateIndex].elapsedTime = elapsed + (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].timeBase + random.nextInt(motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].timeRange));
                        } else if(motionPotions[motionUpdateIndex].active != 0 && motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].timeMode == 'F'){
                            // For example, elapsed 1000 and timeFixed 250 fire the next frame once
                            // elapsed reaches 1250. Any other timeMode leaves elapsedTime at or
                            // below elapsed, so the next frame fires on the very next call.
                            motionPotions[motionUpdateIndex].elapsedTime = elapsed + (motionPotions[motionUpdateIndex].frames[motionPotions[motionUpdateIndex].activeIndex].timeFixed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shape implements these; its update and draw are gated on cameraSet, shaderSet and
     * meshBuffersLocked.
     */
    public abstract void release();
    public abstract void update(long elapsed);
    public abstract void draw();

    /**
     * Buffers end up in meshBuffers in call order. Buffers added directly before loadMeshBuffers
     * come before the copies it adds, and after the lock, buffers are dropped.
     */
    public void addMeshBuffer(MeshBuffer meshBuffer){
        if ( !meshBuffersLocked){
            meshBufferList.add(meshBuffer);
            meshBuffersDirty = true;
        }
        if (meshBuffersLocked) {
            if (loggingEnabled) {
                Log.d(logTag, name + " " + index + " is meshBufferLocked");
            }
        }
    }

    /**
     * The cast runs only while unlocked. An Asset that is not a MotionPotion then throws
     * ClassCastException, while after the lock any argument is ignored.
     */
    public void addMotionPotion(Asset motionPotion){
        if ( !motionPotionsLocked){
            motionPotionList.add((MotionPotion)motionPotion);
            motionPotionsDirty = true;
        }
        if (motionPotionsLocked) {
            if (loggingEnabled) {
                Log.d(logTag, name + " " + index + " is motionPotion Locked");
            }
        }
    }
    /**
     * Shape's version resets every potion, and only once they are locked.
     */
    public abstract void initMotionPotions();

    /**
     * Walks the whole tree, since each child repeats this for its own children. With hasChildren
     * set, it needs initialize to have built children first.
     */
    public void setShader(ShaderRenderer shader) {
        this.shader = shader;
        shaderSet = true;
        if (hasChildren) {
            for (childShaderIndex = 0; childShaderIndex < children.length; childShaderIndex++){
                children[childShaderIndex].setShader(shader);
            }
        }
    }

    /**
     * Propagates like setShader. Shape.update does nothing until this has run.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        cameraSet = true;
        if (hasChildren) {
            for (childCameraIndex = 0; childCameraIndex < children.length; childCameraIndex++){
                children[childCameraIndex].setCamera(camera);
            }
        }
    }

    /**
     * A parent's initialize overwrites these on each of its children.
     */
    public void setLogging(boolean enabled, String tag){
        loggingEnabled = enabled;
        logTag = tag;
    }

    /**
     * Needs initialize first, because without built IDs no copies are made. Each ID builds a new
     * MeshBuffer from the shared source entry; for example, IDs 2 and 0 fill meshBuffers[0] from
     * source[2] and meshBuffers[1] from source[0]. A second call finds the shape locked, so its
     * adds are only logged.
     */
    public void loadMeshBuffers(MeshBuffer[] meshBuffers) {
        if (meshBufferIDsBuilt) {
            for (loadIndex = 0; loadIndex < meshBufferIDs.length; loadIndex++){
                addMeshBuffer(new MeshBuffer(meshBuffers[meshBufferIDs[loadIndex]]));
            }
        }
        // Called even when no IDs were built, so buffers added directly with addMeshBuffer still
        // get locked into the array.
        buildMeshBuffers();
        // Tests childrenBuilt rather than hasChildren, so children are loaded only after
        // buildChildren has filled the array.
        if (childrenBuilt) {
            for (loadIndex = 0; loadIndex < children.length; loadIndex++) {
                children[loadIndex].loadMeshBuffers(meshBuffers);
            }
        }
    }

    /**
     * Locks only when something was added. An empty shape stays unlocked with meshBuffers null, so
     * Shape skips both its motion and its drawing.
     */
    protected void buildMeshBuffers(){
        if ( !meshBuffersLocked)  {
            if (meshBuffersDirty) {
                meshBuffers = new MeshBuffer[meshBufferList.size()];
                for (meshBufferIndex = 0; meshBufferIndex < meshBufferList.size(); meshBufferIndex++){
                    meshBuffers[meshBufferIndex] = meshBufferList.get(meshBufferIndex);
                }
                meshBufferList = null;
                meshBuffersLocked = true;
            }
        }
    }

    /**
     * Follows the same staging rules as addMeshBufferID: IDs index the array later passed to
     * loadMotionPotions, and repeats give separate potions.
     */
    public void addMotionPotionID(final int id){
        if( !motionPotionIDsBuilt){
            motionIDList.add(id);
            motionIDsDirty = true;
        }
        if (motionPotionIDsBuilt) {
            if (loggingEnabled) {
                Log.d(logTag, name + " " + index + " is motionPotionIDsBuilt");
            }
        }
    }

    /**
     * With no IDs staged, motionPotionIDs stays null and the built flag stays false, so
     * loadMotionPotions adds nothing.
     */
    protected void buildMotionPotionIDs(){
        if (!motionPotionIDsBuilt) {
            if (motionIDsDirty) {
                motionPotionIDs = new int[motionIDList.size()];
                for (motionIDIndex = 0; motionIDIndex < motionIDList.size(); motionIDIndex++){
                    motionPotionIDs[motionIDIndex] = motionIDList.get(motionIDIndex);
                }
                motionIDList = null;
                motionPotionIDsBuilt = true;
            }
        }
    }

    /**
     * An empty list leaves motionPotionsLocked false, so updateMotion and Shape.initMotionPotions
     * skip this shape entirely.
     */
    protected void buildMotionPotions(){
        if ( !motionPotionsLocked)  {
            if (motionPotionsDirty) {
                motionPotions = new MotionPotion[motionPotionList.size()];
                for (motionPotionIndex = 0; motionPotionIndex < motionPotionList.size(); motionPotionIndex++){
                    motionPotions[motionPotionIndex] = motionPotionList.get(motionPotionIndex);
                }
                motionPotionList = null;
                motionPotionsLocked = true;
            }
        }
    }

    /**
     * The parameter hides the field of the same name. The loop reads the shared source array,
     * while buildMotionPotions fills the field. Each new MotionPotion is its own object, so the
     * active flag, frame position and due time are kept per shape.
     */
    public void loadMotionPotions(MotionPotion[] motionPotions){
        if (motionPotionIDsBuilt) {
            for (motionLoadIndex = 0; motionLoadIndex < motionPotionIDs.length; motionLoadIndex++){
                addMotionPotion(new MotionPotion(motionPotions[motionPotionIDs[motionLoadIndex]] ));
            }
        }
        buildMotionPotions();
        if (childrenBuilt) {
            for (motionLoadIndex = 0; motionLoadIndex < children.length; motionLoadIndex++) {
                // Children receive the same shared source array and pick entries by their own IDs.
                children[motionLoadIndex].loadMotionPotions(motionPotions);
            }
        }
    }

    /**
     * Set only by buildChildren, which needs hasChildren; the load methods recurse only when it is
     * true.
     */
    public boolean childrenBuilt;

    /**
     * Uses childShaderIndex as its counter, the same field that setShader uses.
     */
    protected void buildChildren(){
        if ( !childrenBuilt)  {
            if (hasChildren) {
                children = new ShapeBase[childList.size()];
                for (childShaderIndex = 0; childShaderIndex < childList.size(); childShaderIndex++) {
                    children[childShaderIndex] = childList.get(childShaderIndex);
                }
                childList = null;
                childrenBuilt = true;
            }
        }
    }

    /**
     * IDs and the children array are built before the children are visited, and each child then
     * repeats this depth-first. A second call changes nothing already built; it only reassigns the
     * same indices and logging settings.
     */
    public void initialize() {
        buildMeshBufferIDs();
        buildMotionPotionIDs();
        buildChildren();
        if (hasChildren){
            for (childBuildIndex = 0; childBuildIndex < children.length; childBuildIndex++){
                // The child's index is its position in children, so the same index can repeat
                // under different parents.
                children[childBuildIndex].index = childBuildIndex;
                // Passed down before the child's initialize runs, so the child's own build steps
                // and later messages use the parent's setting and tag.
                children[childBuildIndex].setLogging(loggingEnabled, logTag);
                children[childBuildIndex].initialize();
            }
        }
    }

    /**
     * Clears active on every potion and then calls its reset(). Unlike Shape's initMotionPotions,
     * this does not check the lock, so the array must already exist.
     */
    public void resetMotionPotions(){
        for (motionResetIndex = 0; motionResetIndex < motionPotions.length; motionResetIndex++){
            motionPotions[motionResetIndex].active = 0;
            motionPotions[motionResetIndex].reset();
        }
    }
}
