/*
 * Checks each asset format the loader reads: the packed scene resource, single asset files written
 * here in the binary layout, and the text forms of meshes, shaders, shader pairs and motion
 * potions. The bundle test loads the app's raw resource through a Robolectric context. The file
 * test points the loader at a temporary folder through useFile and basePath. Each text parser is
 * fed an in-memory stream, and the expected arrays trace how a line of text becomes packed
 * numbers.
 */
package sycamore.grove.stainedhearts.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sycamore.grove.stainedhearts.R;

/** The asset formats: the binary bundle and single asset, and the text forms of each asset. */
@RunWith(RobolectricTestRunner.class)
public class AssetParsersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ByteArrayInputStream text(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	/**
	 * The bundle is expected in a fixed order: one mesh, one texture, a vertex then a fragment
	 * shader, then six motion potions labelled theme0 to theme5. The 6 in each potion's first mesh
	 * row sits in the same third slot where the text form puts the tex of mt 0 tex.
	 */
	@Test
	public void theSceneBundleReadsEachAssetByItsKind() {
		AssetLoader loader = new AssetLoader();
		loader.setContext(RuntimeEnvironment.getApplication());
		loader.loadSceneResource(R.raw.stainedhearts);
		loader.finish();
		assertEquals(10, loader.resources.length);
		Mesh mesh = (Mesh) loader.resources[0];
		assertEquals("heart", mesh.label);
		assertTrue(mesh.hasPositions && mesh.hasNormals && mesh.hasTexCoords && mesh.hasColors);
		Texture texture = (Texture) loader.resources[1];
		assertEquals(4, texture.width);
		assertEquals((byte) 0x89, texture.data[0]);
		assertEquals('V', ((Shader) loader.resources[2]).type);
		assertEquals('F', ((Shader) loader.resources[3]).type);
		for (int i = 4; i < 10; i++) {
			MotionPotion potion = (MotionPotion) loader.resources[i];
			assertEquals("theme" + (i - 4), potion.label);
			assertEquals(6f, potion.frames[0].meshOps[0][2], 0f);
			assertEquals('F', potion.frames[0].timeMode);
		}
	}

	@Test
	public void aSingleAssetFileIsReadAndAWrongMagicAddsNothing() throws IOException {
		// Kind 300 is counted as a single shader; the second file carries a different magic and
		// must be rejected.
		write("suck\\glow.suck", "YOU_SUCK", 300);
		write("sux\\bad.sux", "YOU_SUXX", 300);
		// Only the file name is passed, and the test expects the loader to find the file written
		// as suck\glow.suck under basePath.
		AssetLoader single = fileLoader();
		single.loadAsset("glow.suck");
		single.finish();
		assertEquals(1, single.shaderCount);
		assertEquals("glow", single.resources[0].label);
		assertEquals("void main() {}", ((Shader) single.resources[0]).source);

		write("suck\\pair.suck", "YOU_SUCK", 500);
		AssetLoader pair = fileLoader();
		pair.loadAsset("pair.suck");
		pair.finish();
		assertEquals(1, pair.shaderPairCount);
		assertEquals(0, pair.shaderCount);

		// A wrong magic leaves resources empty rather than null, and finish still succeeds.
		AssetLoader bad = fileLoader();
		bad.loadAsset("bad.sux");
		bad.finish();
		assertEquals(0, bad.resources.length);
	}

	private AssetLoader fileLoader() {
		AssetLoader loader = new AssetLoader();
		loader.useFile = true;
		loader.basePath = folder.getRoot().getPath() + "/";
		return loader;
	}

	/**
	 * Magic and name are written as UTF-16 characters, the name after an int giving its length in
	 * characters (9 for glow.frag), then the kind, then either three empty blocks for a pair or a
	 * type char and a 14-character source.
	 */
	private void write(String path, String magic, int kind) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), path)))) {
			out.writeChars(magic);
			out.writeInt(9);
			out.writeChars("glow.frag");
			out.writeInt(kind);
			if (kind == 500) {
				// A shader pair's three blocks, each empty: attributes, vertex and fragment.
				for (int block = 510; block <= 530; block += 10) {
					out.writeInt(block);
					out.writeInt(0);
				}
				return;
			}
			out.writeChar('F');
			out.writeInt(14);
			out.writeChars("void main() {}");
		}
	}

	@Test
	public void objFacesKeepThreeCornersAndBuildPacksTheGroups() {
		Mesh mesh = new Mesh();
		// The face lists four corners, but only the first three are kept: positions 2, 3 and 4,
		// which are (1,0,0), (0,1,0) and (1,1,0).
		mesh.loadObj(text("v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nvt 0.5 0.25\nvn 0 0 1\nf 2/1/1 3/1/1 4/1/1 1/1/1\n"));
		mesh.tessellate(2, 2);
		mesh.build();
		assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 1, 1, 0}, mesh.positionGroups[1], 0f);
		assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1}, mesh.texCoordGroups[1], 0f);
		// Positions, colours, texture coordinates, then the four atlas cells; each group's start.
		assertArrayEquals(new int[] {0, 9, 21, 30, 39, 48, 57}, mesh.indices);
		// The starts step 9, 12, 9, 9, 9, 9, so the last cell ends at 57 + 9 = 66 floats; {3, 4,
		// 5, 6} are the slots of indices that hold the four cells' starts.
		assertArrayEquals(new float[] {3, 4, 5, 6}, mesh.normalGroups[0], 0f);
		assertEquals(66, mesh.flatVertices.length);
		// Cells run along each row of the atlas, from the row at t 0.5 to 1 down to the row at t 0.
		assertArrayEquals(new float[] {0.25f, 0.625f, 0, 0.25f, 0.625f, 0, 0.25f, 0.625f, 0}, mesh.normalGroups[1], 0f);
		// Both match the face's vt 0.5 0.25 scaled by half into its cell: the first, in the t 0.5
		// to 1 row, gives s 0.25 and t 0.5 + 0.125 = 0.625; the fourth gives s 0.5 + 0.25 = 0.75
		// and t 0.125.
		assertArrayEquals(new float[] {0.75f, 0.125f, 0, 0.75f, 0.125f, 0, 0.75f, 0.125f, 0}, mesh.normalGroups[4], 0f);
	}

	@Test
	public void shaderTextTakesItsTypeFromTheFirstLine() {
		Shader vertex = new Shader();
		// The first line is read as the type line and the rest becomes the source, each line
		// ending in a newline even where the input had none.
		vertex.parseText(text("type vertex\nvoid main() {\n}"));
		assertEquals('V', vertex.type);
		assertEquals("void main() {\n}\n", vertex.source);
		Shader fragment = new Shader();
		fragment.parseText(text("type glow\nvoid main() {}"));
		assertEquals('F', fragment.type);
		Shader untyped = new Shader();
		// Without a type line the first line is still taken as one, giving type N and an empty
		// source.
		untyped.parseText(text("void main() {}"));
		assertEquals('N', untyped.type);
		assertEquals("", untyped.source);
	}

	@Test
	public void shaderPairTextReadsAttributesAndBothBlocks() {
		Shaders shaders = new Shaders();
		shaders.parseText(text("attributes 2 a_Position a_Color\nshader: vertex\nv1\nshader end\n"
				+ "shader: fragment\nf1\nf2\nshader end\n"));
		assertArrayEquals(new String[] {"a_Position", "a_Color"}, shaders.attributes);
		assertEquals("v1\n", shaders.vertexSource);
		assertEquals("f1\nf2\n", shaders.fragmentSource);
	}

	@Test
	public void motionPotionTextEncodesEachLine() {
		MotionPotion potion = new MotionPotion();
		// Each line becomes a row of five floats: the op code first (mp 0, mt 2, vis 4 among mesh
		// ops), then its arguments; where rand is used, its two numbers fill the last two slots.
		potion.parseText(text("motionPotion\nframe\nmp 2.5 rand 1 3\nvis 1 true\nmt 0 tex\ntrans x add rand 1 4\n"
				+ "rotate z set turn\nnxf rand 2 1\nnxut fixed 40\nframe\nnxf fixed 0\nnxut rand 50 100\n"
				+ "mode multi 3\nactive 1\n"));
		assertEquals(2, potion.frames.length);
		assertArrayEquals(new float[] {0, 2.5f, 0, 1, 3}, potion.frames[0].meshOps[0], 0f);
		assertArrayEquals(new float[] {4, 1, 2, 0, 0}, potion.frames[0].meshOps[1], 0f);
		assertArrayEquals(new float[] {2, 0, 6, 0, 0}, potion.frames[0].meshOps[2], 0f);
		assertArrayEquals(new float[] {0, 1, 0, 1, 4}, potion.frames[0].positionOps[0], 0f);
		assertArrayEquals(new float[] {2, 0, 2, 0, 0}, potion.frames[0].rotationOps[0], 0f);
		assertEquals('R', potion.frames[0].indexMode);
		assertEquals(2, potion.frames[0].indexValue);
		assertEquals(1, potion.frames[0].indexBase);
		assertEquals(40, potion.frames[0].timeFixed);
		assertEquals('F', potion.frames[1].indexMode);
		assertEquals(0, potion.frames[1].indexValue);
		assertEquals('R', potion.frames[1].timeMode);
		assertEquals(50, potion.frames[1].timeRange);
		assertEquals(100, potion.frames[1].timeBase);
		// mode multi 3 stores mode 2 and keeps the count 3 apart in loopCount.
		assertEquals(2, potion.mode);
		assertEquals(3, potion.loopCount);
		assertEquals(1, potion.active);
	}
}
