/*
 * Checks the attribute pointer that a mesh buffer hands GL on each draw. A Robolectric shadow
 * records the last glVertexAttribPointer call of either form. The same buffer is drawn first from
 * client memory and then with its buffer object enabled, so the test compares a float position
 * with a byte offset.
 */
package sycamore.grove.stainedhearts.asset;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;

import sycamore.grove.stainedhearts.ShaderRenderer;

/** Where a mesh buffer tells GL to read an attribute's floats from. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshBufferTest.AttribPointers.class)
public class MeshBufferTest {

	/** Keeps the last attribute pointer that GL was given. */
	@Implements(GLES20.class)
	public static class AttribPointers {
		static String last;

		@Implementation
		protected static void glVertexAttribPointer(int location, int size, int type, boolean normalized, int stride, int offset) {
			last = "buffer object at byte " + offset;
		}

		@Implementation
		protected static void glVertexAttribPointer(int location, int size, int type, boolean normalized, int stride, Buffer pointer) {
			last = "client buffer at float " + pointer.position();
		}
	}

	@Test
	public void withoutItsBufferObjectTheDrawHandsGLTheClientBuffer() {
		MeshBuffer buffer = new MeshBuffer(new float[6]);
		buffer.owner = new ShaderRenderer();
		buffer.setOffsets(new int[] {0, 3});
		buffer.sizes = new int[] {3, 3};
		// The value 1 picks offset slot 1, so the position data starts at float 3, which the
		// buffer-object form gives as byte 3 × 4 = 12.
		buffer.attribValues[0] = new float[] {1};
		buffer.setPositionIndex(0);
		buffer.setAttribEnabled(true, false, false, false);
		buffer.setEnabled(true);
		buffer.draw();
		assertEquals("client buffer at float 3", AttribPointers.last);
		buffer.setBufferEnabled(true);
		buffer.draw();
		assertEquals("buffer object at byte 12", AttribPointers.last);
	}
}
