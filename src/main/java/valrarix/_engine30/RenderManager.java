package valrarix._engine30;

import android.opengl.Matrix;

/**
 * Holds a renderer's managers, the bound program, the camera and the model transform.
 */
public class RenderManager {

	public final ShaderManager shaderManager = new ShaderManager();
	public final TextureManager texManager = new TextureManager();
	public final MeshManager meshManager = new MeshManager();

	private ShaderProgram program = null;
	private Camera camera = null;
	private final Matrix4 model = new Matrix4();
	private final float[] viewModel = new float[16];
	private final Matrix4 transform = new Matrix4();

	public RenderManager() {
		model.setIdentity();
	}

	public void bind(ShaderProgram program) {
		this.program = program;
		program.use();
	}

	// Draws the whole of a mesh's first frame with the bound program, camera and model transform
	public void render(Mesh mesh) {
		bindTransforms();
		mesh.renderFrame_setup(program, 0, -1, 0);
		mesh.renderFrame_render();
		mesh.renderFrame_clear();
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}

	public void matModelIdentity() {
		model.setIdentity();
	}

	// model = model * rotation
	public void matModelRotate(float degrees, float x, float y, float z) {
		Matrix.rotateM(model._m, 0, degrees, x, y, z);
	}

	// model = model * translation
	public void matModelTranslate(float x, float y, float z) {
		model.translate(x, y, z);
	}

	// model = rotation; a zero axis, as between equal directions, leaves the model unturned
	public void matModelCreateRotation(float degrees, float x, float y, float z) {
		if (x == 0 && y == 0 && z == 0)
			model.setIdentity();
		else
			Matrix.setRotateM(model._m, 0, degrees, x, y, z);
	}

	/**
	 * Hands projection * view * model to the bound program; without a camera, the model alone.
	 */
	public void bindTransforms() {
		if (camera != null) {
			Matrix.multiplyMM(viewModel, 0, camera.view, 0, model._m, 0);
			Matrix.multiplyMM(transform._m, 0, camera.projection, 0, viewModel, 0);
		} else {
			transform.set(model);
		}
		program.setUniform(ShaderProgram.UNIFORM_TRANSFORM, transform);
	}
}
