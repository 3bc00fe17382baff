/*
 * Simulates and draws a fixed pool of particles that share one mesh, shader and texture named by
 * the protected settings. The constructor fills the pool through the overridable maxParticleCount
 * and newParticle. update decides how many particles to spawn this frame, advances each alive one,
 * reuses dead slots for new ones and steps the animation frame. Each Particle blends velocity,
 * color, scale and angle from start to destination by the fraction of its lifetime spent. render
 * sets up the shared transform and mesh state once, then each alive particle sets its own uniforms
 * and draws.
 */
package valrarix._engine30;

public class ParticleSystem {

	// SETTINGS
	// ========
	protected final Vector4 startColor = new Vector4(1, 1, 1, 1);
	protected final Vector4 destColor = new Vector4(1, 1, 1, 1);

	/**
	 * When set, colors come from this graph through vec4FromGraph instead of blending startColor
	 * and destColor.
	 */
	protected Vector4[] colorGraph = null;

	protected String meshName = "plane_16x16";
	protected String shaderName = "p_basic";
	protected String texName = "white_dot";
	
	protected Vector3 flowDirection = null;

	// spawn
	protected float spawnRate = 1;
	protected float spawnRateVariance = 0.2f;
	protected int spawnBurst = 0;
	protected float spawnRangeX = 0, spawnRangeY = 0, spawnRangeZ = 0; // additive
																		// offset
	protected GlobalRand.Domain spawnDomain = null;

	// animation
	protected int animLastFrame = 0; // 0-based; equal # of frames - 1
	protected float animFramerate = 20;
	protected int animFrameOffset = 0;

	// "time elapsed"
	protected float sTimeElapsed = 0;

	// settings
	protected boolean orientOnZ = false;
	
	public boolean enableSpawning = true;

	// PRIVATE VARS
	// ============
	private int _numParticles;
	private float _timeSinceLastSpawn = 0;
	/**
	 * Random offset added to spawnRate for the next interval, redrawn in [-spawnRateVariance,
	 * spawnRateVariance] after each spawn.
	 */
	private float _nextSpawnRateVariance = 0;
	private boolean _useColor = true;

	// animation
	protected int _animCurrentFrame = 0;
	private float _animTimeElapsed = 0;

	// temporary scratches
	private Vector3 orientScratch;

	// REQUIRED SYSTEM VARS
	protected final Particle[] _particles;

	// PARTICLE ( inner class )
	// ======================
	public class Particle {

		// LOCAL VARS
		// ==========
		public float lifetime;
		public float angularVelocity;

		// angles
		public float startAngle;
		public float destAngle;

		// velocity
		public Vector3 startVelocity = new Vector3();
		public Vector3 destVelocity = new Vector3();

		// scale
		public Vector3 startScale = new Vector3();
		public Vector3 destScale = new Vector3();

		// REQUIRED
		public boolean alive = false;
		protected Vector3 _velocity = new Vector3(0, 0, 0);
		protected Vector3 _scale = new Vector3(1, 1, 1);
		protected Vector4 _color = new Vector4(1, 1, 1, 1);
		protected Vector3 _position = new Vector3(0, 0, 0);
		protected float _angle = 0;
		private boolean _useAngles = false;
		private boolean _useScale = false;

		// PRIVATE VARS
		// ============
		protected float _timeElapsed = 0;

		// METHODS
		// =======
		void reset() {
			_position.set(0, 0, 0);

			_timeElapsed = 0;

			startVelocity.set(0, 0, 0);
			destVelocity.set(0, 0, 0);

			startScale.set(1, 1, 1);
			destScale.set(1, 1, 1);

			startAngle = 0;
			destAngle = 0;

			lifetime = 1;
		}

		public Vector3 getPosition() {
			return _position;
		}
		
		// setup particle usage for updates
		public void setUsageFlags() {
			// usage flags
			if (startAngle != destAngle) {
				// When the angles differ update blends between them; otherwise the angle starts at
				// startAngle and update spins it by angularVelocity.
				_useAngles = true;
			} else {
				_useAngles = false;
				_angle = startAngle;
			}

			// With both scales at 1 the scale is fixed at 1 here, and update skips the scale step.
			if (startScale.x == 1 && startScale.y == 1 && startScale.z == 1
					&& destScale.x == 1 && destScale.y == 1 && destScale.z == 1) {
				_useScale = false;
				_scale.set(1, 1, 1);
			} else {
				_useScale = true;
			}

		}

		public boolean update(float timeDelta) {
			// update lifetime
			boolean stillAlive = true;
			_timeElapsed += timeDelta;
			// Death needs strictly more elapsed time than lifetime, so an update landing exactly
			// on lifetime still runs with percentage 1; a dead particle is not moved.
			if (_timeElapsed > lifetime) {
				alive = false;
				stillAlive = false;
			} else { // else, update as usual
				// Example: lifetime 2 and 0.5 s elapsed give percentage 0.25, so every blended
				// value is 75% start and 25% destination.
				float percentage = _timeElapsed / lifetime;
				float invPercentage = 1 - percentage;

				// velocity first
				updateVelocity(timeDelta, percentage, invPercentage);

				// color
				if (_useColor) {
					if (colorGraph == null) {
						// color - always handle starting/dest
						float x = startColor.x * invPercentage
								+ destColor.x * percentage;
						float y = startColor.y * invPercentage
								+ destColor.y * percentage;
						float z = startColor.z * invPercentage
								+ destColor.z * percentage;
						float a = startColor.a * invPercentage
								+ destColor.a * percentage;

						_color.set(x, y, z, a);
					} else {
						ParticleSystem.vec4FromGraph(_color, percentage,
								colorGraph);
					}
				}

				// scale
				if (_useScale) {
					float x = startScale.x * invPercentage + destScale.x
							* percentage;
					float y = startScale.y * invPercentage + destScale.y
							* percentage;
					float z = startScale.z * invPercentage + destScale.z
							* percentage;

					_scale.set(x, y, z);
				}

				// angles
				if (_useAngles) {
					_angle = startAngle * invPercentage + destAngle
							* percentage;
				} else {
					_angle += angularVelocity * timeDelta;
				}

				// finally, use velocity to change position
				_position.add(_velocity.x * timeDelta, _velocity.y * timeDelta,
						_velocity.z * timeDelta);
			}

			return stillAlive;
		}

		public void updateVelocity(float timeDelta, float percentage,
				float invPercentage) {

			float x = startVelocity.x * invPercentage + destVelocity.x
					* percentage;
			float y = startVelocity.y * invPercentage + destVelocity.y
					* percentage;
			float z = startVelocity.z * invPercentage + destVelocity.z
					* percentage;

			_velocity.set(x, y, z);
		}

		/**
		 * The system's render already set up the mesh and shader, so each particle only uploads
		 * its own uniforms and draws.
		 */
		public void render(RenderManager rM, ShaderProgram sP, Mesh mesh) {
			// uniforms: offset, color, scale, angle
			sP.setUniform(32, _position);
			sP.setUniform(42, _color);
			sP.setUniform(34, _scale);
			sP.setUniform(35, _angle);

			mesh.renderFrame_render();
		}
	}

	// METHODS
	// =======
	public ParticleSystem() {
		// These overridable calls run from the base constructor, before a subclass's field
		// initializers, so overrides cannot rely on subclass fields.
		_particles = new Particle[maxParticleCount()];

		for (int p = 0, l = _particles.length; p < l; ++p) {
			_particles[p] = newParticle();
		}
	}

	public float getTimeElapsed() {
		return sTimeElapsed;
	}

	public int getNumParticles() {
		return _numParticles;
	}

	protected int maxParticleCount() {
		return 32;
	}

	protected Particle newParticle() {
		return new Particle();
	}

	/**
	 * Color work is skipped only when both colors are opaque white and no graph is set.
	 */
	protected void setUsageFlags() {
		if (startColor.x == 1 && startColor.y == 1 && startColor.z == 1
				&& startColor.a == 1 && destColor.x == 1 && destColor.y == 1
				&& destColor.z == 1 && destColor.a == 1 && colorGraph == null) {
			_useColor = false;
		} else {
			_useColor = true;
		}
	}

	public void update(float timeDelta) {
		// check for spawning
		int toSpawn = 0;
		if (enableSpawning) {
			// A burst spawns spawnBurst particles once and then disables spawning, so another
			// burst needs enableSpawning set again.
			if (spawnBurst > 0) {
				// burst - ignore spawn rate
				toSpawn = spawnBurst;
				
				// cleanup
				enableSpawning = false;
			} else {
				// spawn rate
				if (_numParticles < maxParticleCount()) {
					// The interval clock only runs while the pool has room; toSpawn may still
					// exceed free slots, and extra requests are dropped at the end of the pass.
					_timeSinceLastSpawn += timeDelta;

					// Example: spawnRate 1, variance 0 and 2.5 s accumulated spawn one and leave
					// 1.5; a new variance of 0.1 makes the threshold 1.1, spawning a second and
					// leaving 0.4. The loop ends only while spawnRate plus variance stays
					// positive.
					while (_timeSinceLastSpawn > spawnRate + _nextSpawnRateVariance) {
						_timeSinceLastSpawn -= spawnRate
								+ _nextSpawnRateVariance;
						_nextSpawnRateVariance = GlobalRand.floatRange(
								-spawnRateVariance, spawnRateVariance);
						toSpawn += 1;
					}
				}
			}
		}

		// update particles
		Particle p;
		boolean stillAlive;
		for (int i = 0, l = _particles.length; i < l; ++i) {
			// if particle alive - update; else, spawn
			p = _particles[i];
			// A slot that dies in this pass is not refilled until the next update, since spawning
			// takes only the else branch.
			if (p.alive) {
				// update returns whether the particle is still alive
				stillAlive = p.update(timeDelta);
				if (!stillAlive) {
					_numParticles--;
				}
			} else if (toSpawn > 0) {
				// calculate small time offset if multiple particles
				float fakeTimeElapsed = 0.001f;
				if (toSpawn > 1 && spawnBurst == 0) // only apply if multiple
													// single spawns fresh
													// spawned
					fakeTimeElapsed = (toSpawn - 1) * spawnRate;

				// setup + some simulation so different particles aren't
				// necessarily in the same place
				particleSetup(p);
				p.setUsageFlags();

				// do initial update; a particle that dies in it is not counted
				if (p.update(fakeTimeElapsed))
					_numParticles += 1;

				// cleanup
				toSpawn -= 1;
			}
		}

		// animation
		if (animLastFrame > 0) {
			// Example: framerate 20 and 0.37 s elapsed give frame 7; with offset 0 and
			// animLastFrame 4 it wraps to 7 % 5 = 2. With animLastFrame 0 the frame keeps its
			// value.
			_animTimeElapsed += timeDelta;
			_animCurrentFrame = (int) (_animTimeElapsed * animFramerate);
			_animCurrentFrame += animFrameOffset;
			_animCurrentFrame = _animCurrentFrame % (animLastFrame + 1);
		}

		// increase time elapsed
		sTimeElapsed += timeDelta;
	}
	
	// render
	public void render(RenderManager rM, Vector3 systemOrigin) {
		render(rM, systemOrigin.x, systemOrigin.y, systemOrigin.z, null);
	}
	
	public void render(RenderManager rM, Vector3 systemOrigin, Vector3 direction) {
		render(rM, systemOrigin.x, systemOrigin.y, systemOrigin.z, direction);
	}

	public void render(RenderManager rM, float systemX, float systemY,
			float systemZ) {
		render(rM, systemX, systemY, systemZ, null);
	}

	public void render(RenderManager rM, float systemX, float systemY,
			float systemZ, Vector3 direction) {
		// getMeshByName loads the mesh on a miss, so rendering works even before reload.
		Mesh m = rM.meshManager.getMeshByName(meshName);
		ShaderProgram sP = rM.shaderManager.getProgram(shaderName);

		// bind stuff
		rM.bind(sP);
		rM.texManager.bindTextureID(texName);
		
		// apply base rotation if using 'flow direction'
		if (direction == null || flowDirection == null) {
			rM.matModelIdentity();
		} else {
			handleOrientation(rM, direction);
		}

		// hold off systemOrigin offset until now to use single push/view
		if (orientOnZ) {
			// Rotates about Z by the camera direction's Z angle less 90 degrees.
			float rotation = rM.getCamera().getDirection().angleZ() - 90;
			rM.matModelRotate(rotation, 0, 0, 1);
		}

		// translate to offset
		rM.matModelTranslate(systemX, systemY, systemZ);
		rM.bindTransforms();

		// pre-render setup
		renderStart(rM, sP, m);
		m.renderFrame_setup(sP, _animCurrentFrame, -1, 0);

		Particle p;
		for (int i = 0, l = _particles.length; i < l; ++i) {
			p = _particles[i];
			if (p.alive) {
				p.render(rM, sP, m);
			}
		}

		// clean
		m.renderFrame_clear();
		renderEnd(rM);
	}

	public void reload(RenderManager rm) {
		// Rebuilds the mesh and texture by name; the mesh call returns the cached mesh if it is
		// still loaded.
		if (meshName != null)
			rm.meshManager.createMeshFromFile(meshName);
		
		if (texName != null)
			rm.texManager.loadTextureFromPath(texName);
	}

	protected void handleOrientation(RenderManager rM, Vector3 newDirection) {
		if (orientScratch == null) {
			orientScratch = new Vector3();
		}

		// get cross between
		Vector3.crossProduct(orientScratch, flowDirection, newDirection);
		orientScratch.normalize();

		// calculate delta angle
		float adjust = (float) Math.acos(newDirection.dotProduct(flowDirection));
		adjust *= 57.29577951f;

		// do manual rotation
		rM.matModelCreateRotation(adjust, orientScratch.x, orientScratch.y,
				orientScratch.z);
	}

	protected void renderStart(RenderManager rM) {
	}

	/**
	 * Forwards to the one-argument hook, so subclasses can override whichever form they need.
	 */
	protected void renderStart(RenderManager rM, ShaderProgram sP, Mesh mesh) {
		renderStart(rM);
	}

	protected void renderEnd(RenderManager rM) {
	}

	// methods
	public void particleSetup(Particle p) {
		p.reset();
		
		// pos
		Vector3 particlePos = p.getPosition();
		// Without a domain each axis gets a random offset in [-range, range]; ranges of 0.01 or
		// less leave that axis at 0. Offsets are relative to the origin translated in render.
		if (spawnDomain == null) {
			float rX=0, rY=0, rZ=0;
			
			if (spawnRangeX > 0.01f) {
				rX = GlobalRand.floatRange(-spawnRangeX, spawnRangeX);
			}
			if (spawnRangeY > 0.01f) {
				rY = GlobalRand.floatRange(-spawnRangeY, spawnRangeY);
			}
			if (spawnRangeZ > 0.01f) {
				rZ = GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ);
			}
			
			particlePos.set(rX, rY, rZ);
		} else {
			spawnDomain.generate(particlePos);
		}

		// Velocities, scales, angles and lifetime stay at the reset defaults unless an override
		// sets them.
		p.alive = true;
	}

	public static void vec4FromGraph(Vector4 dest, float percentageComplete,
			Vector4[] graph) {
		// adjust to match graph index/range
		int lastIndex = graph.length - 1;
		// Example: five entries give lastIndex 4; percentage 0.6 maps to 2.4, blending entries 2
		// and 3 with weight 0.4. At percentage 1 both indices clamp to 4 and the weight is 0,
		// giving the last entry.
		float valAdjusted = percentageComplete * lastIndex;

		int indexLower = (int) valAdjusted;
		int indexUpper = (int) valAdjusted + 1;

		if (indexLower >= lastIndex) {
			indexLower = lastIndex;
		}
		if (indexUpper >= lastIndex) {
			indexUpper = lastIndex;
		}

		// linear interpolate between values
		float valRemainder = valAdjusted - indexLower;
		Vector4.mix(dest, graph[indexLower], graph[indexUpper], valRemainder);
	}
}
