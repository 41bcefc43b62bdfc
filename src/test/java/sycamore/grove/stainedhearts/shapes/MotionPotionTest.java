/*
 * Checks how a shape plays a motion potion. shapeWith parses the text, attaches the potion to a
 * new shape and switches it on. Each updateMotion call takes the current time and runs the active
 * frame once its time is due. elapsedTime holds when the next frame fires, and activeIndex holds
 * which frame that is.
 */
package sycamore.grove.stainedhearts.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import sycamore.grove.stainedhearts.asset.MeshBuffer;
import sycamore.grove.stainedhearts.asset.MotionPotion;

/** How a shape's motion potion moves from frame to frame, and when. */
@RunWith(RobolectricTestRunner.class)
public class MotionPotionTest {

	private static Shape shapeWith(String text) {
		MotionPotion potion = new MotionPotion();
		potion.parseText(new ByteArrayInputStream(("motionPotion\n" + text).getBytes()));
		Shape shape = new Shape();
		shape.addMotionPotionID(0);
		shape.initialize();
		shape.loadMotionPotions(new MotionPotion[] {potion});
		shape.setMotionPotionActive(0, true, true);
		return shape;
	}

	@Test
	public void framesAdvanceWrapAndWaitTheirFixedTime() {
		Shape shape = shapeWith("frame\ntrans y add fixed 1\nnxut fixed 100\nframe\ntrans y add fixed 10\nnxut fixed 200\n");
		MotionPotion potion = shape.motionPotions[0];
		// At time 0 frame 0 runs, and the wait comes from the frame that becomes active: 0 + 200 =
		// 200. At 200 frame 1 runs, and frame 0's 100 gives 300.
		shape.updateMotion(0);
		assertEquals(1f, shape.position.y, 0f);
		assertEquals(1, potion.activeIndex);
		assertEquals(200, potion.elapsedTime);
		shape.updateMotion(199);
		assertEquals(1f, shape.position.y, 0f);
		shape.updateMotion(200);
		assertEquals(11f, shape.position.y, 0f);
		assertEquals(0, potion.activeIndex);
		assertEquals(300, potion.elapsedTime);
	}

	@Test
	public void aLoopCountStopsThePotion() {
		Shape shape = shapeWith("frame\ntrans y add fixed 1\nnxut fixed 10\nmode multi 2\n");
		// With one frame and multi 2, the frame runs at 0 and at 10; then active drops to 0 and
		// later calls leave y at 2.
		shape.updateMotion(0);
		shape.updateMotion(10);
		assertEquals(0, shape.motionPotions[0].active);
		shape.updateMotion(20);
		shape.updateMotion(1000);
		assertEquals(2f, shape.position.y, 0f);
	}

	@Test
	public void randomNextFrameAndRandomFrameTime() {
		// nxf rand 2 1 picks the next frame from 1 and 2, and rand 50 100 waits 100 plus less than
		// 50.
		Shape shape = shapeWith("frame\nnxf rand 2 1\nnxut rand 50 100\nframe\nnxf fixed 0\nnxut rand 50 100\n"
				+ "frame\nnxut rand 50 100\n");
		MotionPotion potion = shape.motionPotions[0];
		Set<Integer> next = new HashSet<>();
		for (int i = 0; i < 60; i++) {
			potion.reset();
			shape.updateMotion(0);
			next.add(potion.activeIndex);
			assertTrue(potion.elapsedTime >= 100 && potion.elapsedTime < 150);
		}
		assertEquals(Set.of(1, 2), next);
		// Frame 1's nxf fixed 0 returns to frame 0.
		potion.activeIndex = 1;
		shape.updateMotion(1000);
		assertEquals(0, potion.activeIndex);
	}

	@Test
	public void eachVapRowSetsOnlyItsOwnBufferAttribute() {
		Shape shape = shapeWith("frame\nvap 0 mt 0\nvap 0 mp 1\nnxut fixed 100\nmode loop\n");
		MeshBuffer buffer = new MeshBuffer(new float[3]);
		// All four flags start on; only the colour flag is expected to change.
		buffer.setAttribEnabled(true, true, true, true);
		shape.meshBuffers = new MeshBuffer[] {buffer};
		shape.updateMotion(0);
		assertTrue(buffer.positionEnabled && buffer.texCoordEnabled && buffer.normalEnabled);
		assertFalse(buffer.colorEnabled);
	}
}
