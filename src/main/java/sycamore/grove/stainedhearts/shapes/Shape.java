package sycamore.grove.stainedhearts.shapes;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Single-mesh shape: it draws only the first mesh buffer and updates only after a camera is set
 * and buffers are locked.
 */
public class Shape extends ShapeBase {

    public Shape() {
        name = "Shape";
        // This default is what rotation ops with source 2 restore or add on the Z axis.
        defaultRotation.z = 45f;
    }

    @Override
    public void release() {

    }

    @Override
    public void update(long elapsed) {
        if (cameraSet) {
            if (meshBuffersLocked) {
                // Drift on Y comes from velocity on every frame, before the motion ops, so a set
                // op in the same frame overrides it.
                position.y += velocity.y;
                updateMotion(elapsed);
            }
        }
    }

    @Override
    public void draw() {
        if (shaderSet) {
            if (meshBuffersLocked) {
                // Starts from this shape's modelMatrix, then translates and rotates X, Y, Z in
                // place, which premultiplies the shape's own transform by that matrix. The MV
                // matrix is uploaded before the projection is applied, and the result is then
                // uploaded as MVP.
                System.arraycopy(modelMatrix, 0, shader.modelMatrix, 0, 16);
                Matrix.translateM(shader.modelMatrix, 0, position.x, position.y, position.z);
                Matrix.rotateM(shader.modelMatrix, 0, rotation.x, 1f, 0f, 0f);
                Matrix.rotateM(shader.modelMatrix, 0, rotation.y, 0f, 1f, 0f);
                Matrix.rotateM(shader.modelMatrix, 0, rotation.z, 0f, 0f, 1f);
                Matrix.multiplyMM(shader.mvMatrix, 0, shader.viewMatrix, 0, shader.modelMatrix, 0);
                GLES20.glUniformMatrix4fv(shader.mvMatrixLocation, 1, false, shader.mvMatrix, 0);
                Matrix.multiplyMM(shader.mvpMatrix, 0, shader.projectionMatrix, 0, shader.mvMatrix, 0);
                GLES20.glUniformMatrix4fv(shader.mvpMatrixLocation, 1, false, shader.mvpMatrix, 0);
                meshBuffers[0].draw();
            }
        }
    }

    @Override
    public void initMotionPotions() {
        // Does nothing until buildMotionPotions has locked the array.
        if (motionPotionsLocked) {
            for (motionInitIndex = 0; motionInitIndex < motionPotions.length; motionInitIndex++){
                motionPotions[motionInitIndex].reset();
            }
        }
    }
}
