/*
 * Drives a ParticleSystem subclass with fixed timing and checks spawning, ageing, death, slot
 * reuse, and the uniforms and draw calls that render issues. Rendering goes through a
 * RenderManager whose shader manager holds a recording program under p_basic and whose mesh is a
 * recording mesh. Each uniform and each draw call therefore lands in a list, in call order, for
 * the assertions to read.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

	// One particle each half second, living two seconds: from red to transparent blue, from
	// scale 1 to 3 and angle 0 to 90, moving along x at 1 per second; four frames at 20 a second
	static class Sparks extends ParticleSystem {
		float growTo = 3;

		Sparks() {
			spawnRate = 0.5f;
			spawnRateVariance = 0;
			startColor.set(1, 0, 0, 1);
			destColor.set(0, 0, 1, 0);
			animLastFrame = 3;
			setUsageFlags();
		}

		@Override
		public void particleSetup(Particle p) {
			// The superclass setup runs first, so the fixed values assigned below replace anything
			// it sets.
			super.particleSetup(p);
			p.lifetime = 2;
			p.startScale.set(1, 1, 1);
			p.destScale.set(growTo, growTo, growTo);
			p.destAngle = 90;
			p.startVelocity.set(1, 0, 0);
			p.destVelocity.set(1, 0, 0);
		}
	}

	// records what the program is given, in the order given
	static class RecordingProgram extends ShaderProgram {
		final List<String> uniforms = new ArrayList<String>();

		RecordingProgram() {
			super("", "");
		}

		@Override
		public void setUniform(int id, Vector3 v) {
			uniforms.add(id + "=" + v);
		}

		@Override
		public void setUniform(int id, Vector4 v) {
			uniforms.add(id + "=(" + v.x + ", " + v.y + ", " + v.z + ", " + v.a + ")");
		}

		@Override
		public void setUniform(int id, float f) {
			uniforms.add(id + "=" + f);
		}

		@Override
		public void setUniform(int id, Matrix4 m) {
			// Only the translation, elements 12 to 14 of _m, is recorded, so tests compare where a
			// transform places the system and nothing else about it.
			uniforms.add(id + "=moved to (" + m._m[12] + ", " + m._m[13] + ", " + m._m[14] + ")");
		}
	}

	static class RecordingMesh extends MeshInterleaved {
		final List<String> draws = new ArrayList<String>();

		@Override
		public void renderFrame_setup(ShaderProgram program, int frame, int blendFrame, float blend) {
			draws.add("frame " + frame);
			// The setup call is logged and then passed on, while renderFrame_render below only
			// logs and draws nothing.
			super.renderFrame_setup(program, frame, blendFrame, blend);
		}

		@Override
		public void renderFrame_render() {
			draws.add("draw");
		}
	}

	private final RenderManager rm = new RenderManager();
	private final RecordingProgram program = new RecordingProgram();
	private final RecordingMesh mesh = new RecordingMesh();

	@Before
	public void setUp() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		rm.shaderManager.programs.put("p_basic", program);
		// Both the program under p_basic and this mesh must be in place before the first render,
		// because every assertion on uniforms and draws reads them.
		rm.meshManager.createMeshFromData(MeshManager.readMeshData("plane_16x16"), false, mesh);
	}

	@Test
	public void sparksSpawnAtTheirRateAgeDieAndRenderEachLiveParticle() {
		Sparks sparks = new Sparks();
		// 1.25 s spawn two; the first is simulated 0.5 s ahead of the second
		sparks.update(1.25f);
		assertEquals(2, sparks.getNumParticles());

		sparks.render(rm, new Vector3(1, 2, 3));
		assertEquals(ShaderProgram.UNIFORM_TRANSFORM + "=moved to (1.0, 2.0, 3.0)", program.uniforms.get(0));
		// After 1.25 s the older particle is 0.5 s old, a quarter of its 2 s life: red falls from
		// 1 to 0.75, blue and alpha reach 0.25 and 0.75, scale goes from 1 to 1.5, the angle is
		// 22.5, and it has moved 0.5 along x. The newer particle is 0.001 s old, which is 0.0005
		// of its life. Each live particle gives four uniforms, always in the order position,
		// colour, scale, angle.
		assertEquals(List.of(
				"32=(0.5, 0.0, 0.0)", "42=(0.75, 0.0, 0.25, 0.75)", "34=(1.5, 1.5, 1.5)", "35=22.5",
				"32=(0.001, 0.0, 0.0)", "42=(0.9995, 0.0, 5.0E-4, 0.9995)", "34=(1.0009999, 1.0009999, 1.0009999)", "35=0.045"),
				program.uniforms.subList(1, 9));
		// 25 frames at 20 a second wrap to frame 1 of 4
		assertEquals(List.of("frame 1", "draw", "draw"), mesh.draws);
		assertEquals(1, rm.texManager.textures.size());

		// the first dies at 2 s; 1.85 s pending spawn three
		sparks.update(1.6f);
		// getNumParticles counts only live particles: five have spawned, less the dead first one,
		// gives 4.
		assertEquals(4, sparks.getNumParticles());
		assertFalse(sparks._particles[0].alive);
	}

	@Test
	public void aBurstSpawnsOnceAndAColourGraphSpreadsOverTheLifetime() {
		Sparks burst = new Sparks();
		burst.spawnBurst = 5;
		burst.colorGraph = new Vector4[] { new Vector4(1, 1, 1, 1), new Vector4(0, 0, 0, 1), new Vector4(1, 0, 0, 1) };
		burst.update(1.5f);
		assertEquals(5, burst.getNumParticles());
		burst.update(1.5f - 0.001f);
		// The burst does not repeat: another 1.499 s adds no particles.
		assertEquals(5, burst.getNumParticles());

		// 1.5 of 2 s is 0.75, half way from black to red
		burst.render(rm, new Vector3());
		// Entry 0 is the transform and entry 1 the first particle's position, so entry 2 is that
		// particle's colour.
		assertEquals("42=(0.5, 0.0, 0.0, 1.0)", program.uniforms.get(2));

		Vector4 end = new Vector4(0, 0, 0, 0);
		// The ends of the graph land exactly on its first and last points: 1.0 gives red and 0.0
		// gives white.
		ParticleSystem.vec4FromGraph(end, 1.0f, burst.colorGraph);
		assertEquals(1, end.x, 0);
		assertEquals(0, end.y, 0);
		ParticleSystem.vec4FromGraph(end, 0.0f, burst.colorGraph);
		assertEquals(1, end.y, 0);
	}

	@Test
	public void theCountFollowsTheLiveParticlesAndAReusedSlotStartsAfresh() {
		// a 3.5 s frame spawns six; the first, simulated 2.5 s ahead, dies at once
		Sparks sparks = new Sparks();
		sparks.update(3.5f);
		assertEquals(5, sparks.getNumParticles());

		// slot 1 dies at scale 3; the next particle there keeps scale 1
		sparks.update(0.1f);
		sparks.growTo = 1;
		sparks.update(0.5f);
		assertEquals(5, sparks.getNumParticles());
		// Setup replaces the whole state of a reused slot, so the new particle takes the growTo of
		// 1 and not the dead particle's scale of 3.
		assertEquals("(1.0, 1.0, 1.0)", sparks._particles[1]._scale.toString());
	}

	@Test
	public void spawnIntervalsVaryByTheVarianceEitherWay() {
		final List<Float> spawns = new ArrayList<Float>();
		Sparks sparks = new Sparks() {
			@Override
			public void particleSetup(Particle p) {
				super.particleSetup(p);
				// sTimeElapsed read at setup marks the moment each particle spawned.
				spawns.add(sTimeElapsed);
			}
		};
		sparks.spawnRate = 1;
		sparks.spawnRateVariance = 0.2f;
		for (int i = 0; i < 3000; ++i)
			sparks.update(0.01f);
		for (int i = 1; i < spawns.size(); ++i) {
			float interval = spawns.get(i) - spawns.get(i - 1);
			// 3000 steps make 30 s in 0.01 s steps; each gap must stay within 1 ± 0.2 s, with
			// 0.015 s more allowed for the step size and rounding.
			assertTrue(spawns.toString(), interval > 0.785f && interval < 1.215f);
		}
	}

	@Test
	public void renderedAlongItsFlowDirectionTheSystemIsNotTurned() {
		Sparks sparks = new Sparks();
		sparks.flowDirection = new Vector3(0, 0, 1);
		sparks.render(rm, new Vector3(1, 2, 3), new Vector3(0, 0, 1));
		assertEquals(ShaderProgram.UNIFORM_TRANSFORM + "=moved to (1.0, 2.0, 3.0)", program.uniforms.get(0));
	}
}
