/*
 * Checks how MeshManager loads a mesh by name: first a raw mesh file, then an asset, then a
 * built-in fallback mesh. It also checks that loaded meshes stay cached by name until unload
 * clears them. JUnit builds a new manager for each test, so no cache carries over between tests.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshManagerTest {

	private final MeshManager meshManager = new MeshManager();

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void readsARawMeshThenAnAssetElseFallsBackToATriangle() {
		Mesh sphere = meshManager.createMeshFromFile("sphere");
		assertTrue(sphere instanceof MeshInterleaved);
		assertEquals(561, sphere.vertexCount);
		assertEquals(32 * 16 * 6, sphere.indexCount);

		// assets/triangle.model has two frames
		Mesh triangle = meshManager.createMeshFromFile("triangle");
		assertFalse(triangle instanceof MeshInterleaved);
		assertEquals(2, triangle.framesCount);
		assertEquals(3, triangle.indexCount);

		// No file named missing exists, yet the fallback mesh is stored under that name, so both
		// isLoaded and fileExistsOrIsLoaded report true for it.
		Mesh missing = meshManager.getMeshByName("missing");
		assertEquals(3, missing.vertexCount);
		assertEquals(6, missing.indexCount);
		assertTrue(meshManager.isLoaded("missing"));
		assertTrue(meshManager.fileExistsOrIsLoaded("missing"));
	}

	@Test
	public void keepsAMeshByNameUntilUnloaded() {
		Mesh sphere = meshManager.getMeshByName("sphere");
		assertSame(sphere, meshManager.getMeshByName("sphere"));
		// A new String equal to "sphere" still finds the cached mesh, so the cache matches names
		// by equality rather than by identity.
		assertSame(sphere, meshManager.createMeshFromFile(new String("sphere")));

		meshManager.unload();
		assertFalse(meshManager.isLoaded("sphere"));
		// unload also empties the mesh already handed out, leaving its indexCount at 0, and the
		// next lookup builds a new mesh.
		assertEquals(0, sphere.indexCount);
		assertNotSame(sphere, meshManager.getMeshByName("sphere"));
	}
}
