/*
 * Runs a scene of rising shapes. The constructor creates 1000 Shape objects with six motion
 * channels each and adds them as components, and loadPreferences turns shared preferences into
 * shape count, theme, glass type, zoom, camera view and speed. layoutShapes derives a bounding box
 * from the field of view, aspect and zoom and scatters every child inside it. update turns the
 * node by a drift angle, updates the first shapeCount children and sends any that pass boundTop
 * back to boundBottom. draw sets the MV and MVP uniforms, then draws those same children.
 */
package sycamore.grove.stainedhearts.starfall;

import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.Matrix.multiplyMM;
import static android.opengl.Matrix.rotateM;
import static android.opengl.Matrix.setIdentityM;
import static android.opengl.Matrix.translateM;

import android.content.Context;
import android.opengl.GLES20;
import android.preference.PreferenceManager;

import sycamore.grove.stainedhearts.shapes.Shape;

public class GlassWallpaper extends RenderNode {

    /**
     * Box centred on the origin and recomputed by layoutShapes; update respawns shapes at
     * boundBottom once they pass boundTop.
     */
    public  float boundTop, boundBottom, boundLeft, boundRight, boundFront, boundBack;

    // VAR
    double
            frustumHeight = 0, frustumWidth = 0;
    /**
     * Starts true so the first layout happens; layoutShapes clears it and only works while it is
     * true, so callers set it before asking for a new layout.
     */
    public boolean
            needsLayout = true;
    /**
     * theme starts at -1 so the first loadPreferences call applies a theme unless the stored Theme
     * value is itself -1.
     */
    public int
            speed = 2,
            theme = -1,
            cameraView = 0;
    public boolean
            shapesLoaded = false;
    boolean
            useGlassBlend = false;
    public int
            frameCount = 0,
            lastCameraView = -1;
    boolean
            rotateCamera = false;
    /**
     * Amount added to or taken from driftAngle on every update, read from Drift_Speed; zero holds
     * driftAngle fixed.
     */
    float
            driftSpeed = 0f;
    public float
            sceneWidth, sceneHeight, sceneDepth;

    Shape
            shapes[];
    int
            shapeCount, glassType;
    int
            shapeIndex, channelIndex,
            placeIndex, speedIndex, themeIndex, viewIndex;

    float
            lastDriftAngle;
    /**
     * Starts false, so a nonzero drift first lowers driftAngle until a pan or pivot change turns
     * it around.
     */
    boolean
            driftForward;
    float
            driftAngle;


    /**
     * zoom starts at 10, which differs from the Camera_Zoom default of 15, so the first
     * loadPreferences call sees a change and requests a layout.
     */
    public GlassWallpaper() {
        camera.lens.zoom = 10f;

        sceneWidth = 0;
        sceneHeight = 0;
        sceneDepth = 0;

        shapes = new Shape[1000];
        glassType = 0;
        for (shapeIndex = 0; shapeIndex < shapes.length; shapeIndex++) {
            shapes[shapeIndex] = new Shape();
            shapes[shapeIndex].index = shapeIndex;

            // Every shape gets mesh buffer ID 0 and an initial velocity.y of 0.005, which setSpeed
            // later replaces.
            shapes[shapeIndex].addMeshBufferID(0);
            shapes[shapeIndex].velocity.y = 0.005f;
            // Channels 0 to 5 match the six themes, since setTheme activates the channel whose
            // number equals the theme.
            for (channelIndex = 0; channelIndex < 6; channelIndex++)
                shapes[shapeIndex].addMotionPotionID(channelIndex);

            addComponent(shapes[shapeIndex]);
        }
    }

    /**
     * View 0 zeroes x and z on the node and children and leaves rotation.y for update to drive.
     * Views 1 and 2 tilt the node -90 or 90 degrees about x and each child the opposite way, and
     * view 1 gives each child a random z spin. Any other value only records cameraView.
     */
    public void setCameraView(int value) {
        cameraView = value;
        switch (value) {
            case 0:
                rotation.x = 0;
                rotation.z = 0;
                for (viewIndex = 0; viewIndex < children.length; viewIndex++) {
                    children[viewIndex].rotation.x = 0;
                    children[viewIndex].rotation.z = 0;
                }
                break;
            case 1:
                rotation.y = 0;
                rotation.x = -90;
                rotation.z = 0;

                for (viewIndex = 0; viewIndex < children.length; viewIndex++) {
                    children[viewIndex].rotation.y = 0;
                    children[viewIndex].rotation.x = 90;
                    children[viewIndex].rotation.z = random.nextInt(360);
                }
                break;
            case 2:
                rotation.y = 0;
                rotation.x = 90;
                rotation.z = 0;

                for (viewIndex = 0; viewIndex < children.length; viewIndex++) {
                    children[viewIndex].rotation.y = 0;
                    children[viewIndex].rotation.x = -90;
                    children[viewIndex].rotation.z = 0;
                }
                break;
        }
    }

    @Override
    public void update(long time) {
        // rotate

        if (rotateCamera) {
            // Pan position maps onto a full turn: with panX 720 and panY 180, (360/720)*180 gives
            // 90 degrees before driftAngle is added.
            pivot.y = (360f/panX)*panY + driftAngle;
            // Drift direction follows the sign of the last change in pivot.y, and equal values
            // leave it as it was.
            if (driftSpeed != 0) {
                if (lastDriftAngle > pivot.y)
                    driftForward = false;
                if (lastDriftAngle < pivot.y)
                    driftForward = true;
                lastDriftAngle = pivot.y;
            }
        } else {
            pivot.y = driftAngle;
            // Without camera rotation the pan only sets the drift direction; panZ keeps the
            // previous panY for the next comparison.
            if (panZ > panY)
                driftForward = false;
            if (panZ < panY)
                driftForward = true;
            panZ = panY;
        }

        // Example: driftSpeed 0.5 with driftForward true raises driftAngle by 0.5 each update.
        if (driftForward)
            driftAngle += driftSpeed;
        if (!driftForward)
            driftAngle -= driftSpeed;

        rotation.y = -(pivot.y);

        camera.reset();

        // Only the first shapeCount children are updated and drawn, so any beyond that count stay
        // idle.
        for (shapeUpdateIndex = 0; shapeUpdateIndex < shapeCount; shapeUpdateIndex++) {
            if (cameraView == 0) {
                // our children mimic the pivot.y we're using to rotate the "camera"
                children[shapeUpdateIndex].rotation.y = pivot.y;
                children[shapeUpdateIndex].defaultRotation.z = 0;
            }

            children[shapeUpdateIndex].update(time);

            // if the children moves beyond the camera view, put them back

            if (children[shapeUpdateIndex].position.y > boundTop) {
                // Each random coordinate spans from the low bound to one unit past the high one:
                // with boundLeft -5 and boundRight 5, x falls from -5 up to under 6, while y
                // restarts exactly at boundBottom.
                children[shapeUpdateIndex].setPosition((random.nextFloat()) * ((boundRight - boundLeft) + 1) + boundLeft, boundBottom, (random.nextFloat()) * ((boundFront - boundBack) + 1) + boundBack);
                if (cameraView == 0)
                    children[shapeUpdateIndex].rotation.z = 0;
                else
                    children[shapeUpdateIndex].rotation.z = random.nextInt(360);
                // Motion is reinitialised so a recycled shape starts its movement afresh.
                children[shapeUpdateIndex].initMotionPotions();
            }
        }
    }

    public void loadPreferences(Context context) {
            // Every value is stored as a string and parsed, so a non-numeric entry throws
            // NumberFormatException; the new shapeCount takes effect on the next update and draw.
            shapeCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Number_Of_Shapes", "300"));
            // A changed theme reapplies colours and motion channels, then restarts every shape's
            // motion.
            if (theme != Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Theme", "0"))) {
                setTheme(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Theme", "0")));
                resetShapes();
            }
            if (glassType != Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Glass_Type", "0"))) {
                glassType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Glass_Type", "0"));
                // Glass type feeds into storedColorIndex inside setTheme, so the theme must be
                // reapplied even when the theme itself is unchanged.
                setTheme(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Theme", "0")));
                resetShapes();
            }

            rotateCamera = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Rotate_Camera", false);
            driftSpeed = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("Drift_Speed", "0"));

            // A changed Camera_Zoom, whole or fractional, moves the eye and lays the shapes out
            // again.
            if (camera.lens.zoom != Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("Camera_Zoom", "15"))) {
                needsLayout = true;
                camera.lens.zoom = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString("Camera_Zoom", "15"));
                layoutShapes();
            }

            // setCameraView runs before layoutShapes so the new view's scene sizes are used, and
            // needsLayout is forced so the layout is not skipped.
            if (cameraView != Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Camera_View", "0"))) {
                needsLayout = true;
                setCameraView(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Camera_View", "0")));
                layoutShapes();
            }
            // Speed is applied last on every call because setSpeed picks its velocity table by
            // cameraView, which may just have changed.
            setSpeed(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Speed", "2")));
        }


    @Override
    public void onSurfaceChanged(Context context, int width, int height) {
        // Preferences load before setViewport, so a layout requested there is skipped while
        // program.fovY is still zero; needsLayout then stays true and the layout below completes
        // it.
        loadPreferences(context);

        program.setViewport(width, height);
        camera.updateMatrix(width, height);

        layoutShapes();
    }

    /**
     * View 0 uses slow rates and the other views rates ten times larger. Speed 2 gives 0.0025 in
     * view 0 and 0.025 otherwise, and -1 picks a random rate per shape from 0.00125 up to under
     * 0.005, or from 0.0125 up to under 0.05. Values outside -1 to 3 leave velocities unchanged.
     */
    public void setSpeed(int value) {
        speed = value;
        for (speedIndex = 0; speedIndex < children.length; speedIndex++) {
            if (cameraView == 0) {
                switch (value) {
                    case -1:
                        children[speedIndex].velocity.y = (0.00125f ) + (random.nextFloat() * 0.00375f);
                        break;
                    case 0:
                        children[speedIndex].velocity.y = 0;
                        break;
                    case 1:
                        children[speedIndex].velocity.y = 0.00125f;
                        break;
                    case 2:
                        children[speedIndex].velocity.y = 0.0025f;
                        break;
                    case 3:
                        children[speedIndex].velocity.y = 0.005f;
                        break;
                }
            } else {
                switch (value) {
                    case -1:
                        children[speedIndex].velocity.y = (0.0125f ) + (random.nextFloat() * 0.0375f);
                        break;
                    case 0:
                        children[speedIndex].velocity.y = 0;
                        break;
                    case 1:
                        children[speedIndex].velocity.y = 0.0125f;
                        break;
                    case 2:
                        children[speedIndex].velocity.y = 0.025f;
                        break;
                    case 3:
                        children[speedIndex].velocity.y = 0.05f;
                        break;
                }
            }
        }
    }

    @Override
    public void draw() {
        program.useProgram();
        camera.update();

        // The position, colour, texture coordinate and normal attribute arrays are enabled each
        // frame before any child draws.
        glEnableVertexAttribArray(program.positionLocation);
        glEnableVertexAttribArray(program.colorLocation);
        glEnableVertexAttribArray(program.texCoordLocation);
        glEnableVertexAttribArray(program.normalLocation);

        // rotateM post-multiplies, so the model matrix is T*Rx*Ry*Rz: a vertex turns about z
        // first, then y, then x, and is then moved to position. Angles are in degrees.
        setIdentityM(modelMatrix, 0);
        translateM(modelMatrix, 0, position.x, position.y, position.z);
        rotateM(modelMatrix, 0, rotation.x, 1.0f, 0.0f, 0.0f);
        rotateM(modelMatrix, 0, rotation.y, 0.0f, 1.0f, 0.0f);
        rotateM(modelMatrix, 0, rotation.z, 0.0f, 0.0f, 1.0f);

        // mvMatrix holds view times model for the MV uniform, and mvpMatrix projection times that
        // for the MVP uniform; multiplyMM's result must not overlap its inputs.
        multiplyMM(program.mvMatrix, 0, program.viewMatrix, 0, modelMatrix, 0);
        glUniformMatrix4fv(program.mvMatrixLocation, 1, false, program.mvMatrix, 0);
        multiplyMM(program.mvpMatrix, 0, program.projectionMatrix, 0, program.mvMatrix, 0);
        glUniformMatrix4fv(program.mvpMatrixLocation, 1, false, program.mvpMatrix, 0);

        for (shapeDrawIndex = 0; shapeDrawIndex < shapeCount; shapeDrawIndex++) {
            children[shapeDrawIndex].draw();
        }
    }

    /**
     * Motion is reset before each channel is activated, so exactly one theme channel stays active
     * per shape. Values outside 0 to 5 leave all channels reset, and storedColorIndex keeps its old
     * value.
     */
    public void setTheme(int value) {

        theme = value;

        // Every child is themed, not only the first shapeCount, so shapes brought in later by a
        // higher count already carry the theme.
        for (themeIndex = 0; themeIndex < children.length; themeIndex++) {
            children[themeIndex].resetMotionPotions();

            switch (value) {
                case 0:
                    children[themeIndex].storedColorIndex = 4;
                    children[themeIndex].setMotionPotionActive(0, true, true);
                    break;
                case 1:
                    // Themes 1 and 5 pick a random colour index per shape (0 or 1, and 0 to 7),
                    // giving mixed colours; the other themes use one fixed index for all shapes.
                    children[themeIndex].storedColorIndex = random.nextInt(2);
                    children[themeIndex].setMotionPotionActive(1, true, true);
                    break;
                case 2:
                    children[themeIndex].storedColorIndex = 6;
                    children[themeIndex].setMotionPotionActive(2, true, true);
                    break;
                case 3:
                    children[themeIndex].storedColorIndex = 2;
                    children[themeIndex].setMotionPotionActive(3, true, true);
                    break;
                case 4:
                    children[themeIndex].storedColorIndex = 3;
                    children[themeIndex].setMotionPotionActive(4, true, true);
                    break;
                case 5:
                    children[themeIndex].storedColorIndex = random.nextInt(8);
                    children[themeIndex].setMotionPotionActive(5, true, true);
                    break;
            }

            // Example: theme 0 stores 4, which glass type 1 turns into 12.
            if (glassType == 1) {
                // Glass type 1 shifts storedColorIndex up by 8, into a second bank of eight
                // values.
                children[themeIndex].storedColorIndex += 8;
            }

            // The z spin follows the current camera view, as setCameraView and respawns in update
            // also do.
            if (cameraView == 0)
                children[themeIndex].rotation.z = 0;
            else
                children[themeIndex].rotation.z = random.nextInt(360);
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Only child 0 enables texturing and sets the third attribute flag; every other child
        // draws with that flag off.
        for (surfaceIndex = 0; surfaceIndex < children.length; surfaceIndex++) {
            children[surfaceIndex].setCamera(camera);
            if (surfaceIndex == 0) {
                children[surfaceIndex].meshBuffers[0].setAttribEnabled(true, true, true, true);
                children[surfaceIndex].meshBuffers[0].setTextureEnabled(true);
                children[surfaceIndex].meshBuffers[0].setEnabled(true);
                children[surfaceIndex].meshBuffers[0].setBufferEnabled(true);
                children[surfaceIndex].meshBuffers[0].setTexCoordIndex(0);
            } else {
                children[surfaceIndex].meshBuffers[0].setAttribEnabled(true, true, false, true);
                children[surfaceIndex].meshBuffers[0].setEnabled(true);
                children[surfaceIndex].meshBuffers[0].setBufferEnabled(true);
                children[surfaceIndex].meshBuffers[0].setTexCoordIndex(0);
            }
        }
        // With culling and depth testing off and blending GL_ONE, GL_ONE, each shape's colour is
        // added to what is already drawn. The sum does not depend on draw order, and back faces
        // show too.
        glDisable(GL_CULL_FACE);
        glDisable(GL_DEPTH_TEST);

        glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
    }

    /**
     * Does nothing until program.fovY is nonzero and needsLayout is set. Example: with
     * frustumHeight 19.2 and aspect 0.5, view 0 gives sceneWidth and sceneDepth 11.6 and
     * sceneHeight 21.2, so the bounds run -5.8 to 5.8 across and -10.6 to 10.6 vertically. Views 1
     * and 2 use 21.2 across and 100 tall, and other views keep the previous sizes.
     */
    public void layoutShapes() {
        if (program.fovY != 0.0f) {
            if (needsLayout) {
                // setViewport fixes fovY at 60, which Math.tan reads as radians: tan(30) is about
                // -6.4, so the "* -1" makes frustumHeight positive, and it grows with the zoom. For
                // example, a zoom of 15 gives about 19.2.
                frustumHeight = (2 * Math.tan(program.fovY / 2) * Math.abs(camera.lens.zoom)) * -1 / 10;
                frustumWidth = frustumHeight * program.aspect;

                switch (cameraView) {
                    case 0:
                        sceneWidth = (float) (frustumWidth + 2);
                        sceneDepth = (float) (frustumWidth + 2);
                        sceneHeight = (float) (frustumHeight + 2);
                        break;
                    case 1:
                    case 2:
                        sceneWidth = (float) (frustumHeight + 2);
                        sceneDepth = (float) (frustumHeight + 2);
                        sceneHeight = 100;
                        break;
                }

                boundTop = (0) + (sceneHeight / 2);
                boundBottom = (0) - (sceneHeight / 2);
                boundLeft    = (0) - (sceneWidth  / 2);
                boundRight = (0) + (sceneWidth  / 2);
                boundFront   = (0) + (sceneDepth  / 2);
                boundBack = (0) - (sceneDepth  / 2);

                // Every child gets a random height anywhere in the box, not just boundBottom, so
                // shapes start spread through the scene.
                for (placeIndex = 0; placeIndex < children.length; placeIndex++) {
                    children[placeIndex].setPosition((random.nextFloat()) * ((boundRight - boundLeft) + 1) + boundLeft, (random.nextFloat()) * ((boundTop - boundBottom) + 1) + boundBottom, (random.nextFloat()) * ((boundFront - boundBack) + 1) + boundBack);
                }
                needsLayout = false;
            }
        }
    }

    /**
     * Restarts the motion of every child; loadPreferences calls this after setTheme changes the
     * active channels.
     */
    public void resetShapes() {
        for (resetIndex = 0; resetIndex < children.length; resetIndex++) {
            children[resetIndex].initMotionPotions();
        }
    }
}
