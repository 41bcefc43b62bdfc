/*
 * Base for a drawable scene that owns a fixed set of ShapeBase children and draws them with one
 * shared model matrix. Shapes are queued through addComponent, and build, reached through prepare,
 * moves them into the children array once and closes the queue. attach hands the shader program to
 * the camera and the children, and linkBuffers passes mesh buffers to every child once. Each
 * frame, update resets the camera and advances the children, and draw writes the model, model-view
 * and model-view-projection matrices into the program before the children draw.
 */
package sycamore.grove.stainedhearts.starfall;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import sycamore.grove.stainedhearts.ShaderRenderer;
import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.camera.Camera;
import sycamore.grove.stainedhearts.mesh.Rotation3;
import sycamore.grove.stainedhearts.shapes.ShapeBase;

public abstract class RenderNode {
    /**
     * Stays null until build runs, and after that keeps the order in which shapes were queued.
     */
    public ShapeBase[] children;
    ShaderRenderer program;

    /**
     * Holds shapes until build copies them into children, then is set to null.
     */
    ArrayList<ShapeBase> pendingComponents = new ArrayList<>();
    public boolean shadersLinked = false;

    Camera camera = new Camera();
    float[] modelMatrix = new float[16];

    public Rotation3 position = new Rotation3();
    public Rotation3 rotation = new Rotation3();
    public Rotation3 scale = new Rotation3();
    public Rotation3 pivot = new Rotation3();

    String tag;

    boolean debugMode;
    Random random = new Random();
    /**
     * attached turns true once addComponent has queued a shape, not when attach runs; built turns
     * true at the end of build.
     */
    boolean built, attached;

    public void prepare(){
        build();
    }

    float panX = 1.0f, panY = 0.0f, panZ = 0.0f;

    public synchronized void setPan(float x, float y){
        panX = x;
        panY = y;
    }

    int shapeUpdateIndex, shapeDrawIndex, surfaceIndex, resetIndex;
    int updateIndex, drawIndex;
    public void update(long elapsedTime){
        // The camera is reset every frame, even before build, while children only update once
        // built.
        camera.reset();

        if (!built) return;
        for (updateIndex = 0; updateIndex < children.length; updateIndex++){
            children[updateIndex].update(elapsedTime);
        }
    }

    public abstract void onSurfaceChanged(Context context, int width, int height);

    public void addComponent(ShapeBase shape){
        if (!built) {
            // Every queued shape receives this same array, so the matrix that draw writes is the
            // one each child sees when it draws.
            shape.modelMatrix = modelMatrix;
            pendingComponents.add(shape);
            attached = true;
        }
        // After build the shape is not added at all; with debug on it is only logged.
        if (built && debugMode) Log.d(tag, "fools is foolsLocked");

    }

    public void attach(ShaderRenderer shaderRenderer){
        program = shaderRenderer;
        camera.setRenderState(program);
        // Children get the program only if shapes were queued, and by then build must already have
        // filled children.
        if (attached) {
            for (attachIndex = 0; attachIndex < children.length; attachIndex++)
                children[attachIndex].setShader(program);
        }
    }

    public void setDebug(boolean debug, String tagline){
        debugMode = debug;
        tag = tagline;
        camera.setStatus(debug, tagline);
    }

    int setupIndex;
    public void linkBuffers(MeshBuffer[] buffers){
        // shadersLinked makes the loading happen once, so repeated calls do nothing.
        if (!shadersLinked) {
            for (setupIndex = 0; setupIndex < children.length; setupIndex++)
                children[setupIndex].loadMeshBuffers(buffers);
            shadersLinked = true;
        }
    }

    int buildIndex;
    protected void build(){
        // Needs at least one queued shape; with none, nothing is built and children stays null.
        if (built || !attached) return;

        children = new ShapeBase[pendingComponents.size()];
        for (buildIndex = 0; buildIndex < pendingComponents.size(); buildIndex++){
            children[buildIndex] = pendingComponents.get(buildIndex);
            // Each child's index is its slot in children, so the third queued shape gets 2.
            children[buildIndex].index = buildIndex;
            children[buildIndex].setLogging(debugMode, tag);
            children[buildIndex].initialize();
        }

        pendingComponents = null;
        built = true;
    }

    public abstract void onSurfaceCreated();

    int finishIndex;
    public void finish(){
        // Releases each child; before build it does nothing.
        if (!built) return;

        for (finishIndex = 0; finishIndex < children.length; finishIndex++)
            children[finishIndex].release();
    }

    int attachIndex;
    public void draw() {

        // The program is put in use first, because the uniform uploads below go to the program in
        // use.
        program.useProgram();
        camera.update();
        GLES20.glEnableVertexAttribArray(program.positionLocation);
        GLES20.glEnableVertexAttribArray(program.colorLocation);
        GLES20.glEnableVertexAttribArray(program.normalLocation);
        GLES20.glEnableVertexAttribArray(program.texCoordLocation);

        // Model Matrix
        Matrix.setIdentityM(modelMatrix, 0);
        // translateM and rotateM post-multiply, giving T·Rx·Ry·Rz, so a vertex is turned about Z,
        // then Y, then X, and is then moved to position.
        Matrix.translateM(modelMatrix, 0, position.x, position.y, position.z);
        Matrix.rotateM(modelMatrix, 0, rotation.x, 1f, 0f, 0f);
        Matrix.rotateM(modelMatrix, 0, rotation.y, 0f, 1f, 0f);
        Matrix.rotateM(modelMatrix, 0, rotation.z, 0f, 0f, 1f);

        // MODEL-View Matrix
        Matrix.multiplyMM(program.mvMatrix, 0, program.viewMatrix, 0, modelMatrix, 0);
        // View times model, in that order, takes model space to eye space; the product stays in
        // the program's mvMatrix for the projection step.
        GLES20.glUniformMatrix4fv(program.mvMatrixLocation, 1, false, program.mvMatrix, 0);

        // MODEL-VIEW-PROJECTION Matrix
        Matrix.multiplyMM(program.mvpMatrix, 0, program.projectionMatrix, 0, program.mvMatrix, 0);
        // The uniforms are uploaded before the built check, so an unbuilt node still sets matrices
        // but draws no shapes.
        GLES20.glUniformMatrix4fv(program.mvpMatrixLocation, 1, false, program.mvpMatrix, 0);

        if (!built) return;
        for (drawIndex = 0; drawIndex < children.length; drawIndex++)
            children[drawIndex].draw();
    }
}
