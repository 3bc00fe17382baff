/*
 * A mutable four-value vector whose fourth component is named a; ShaderProgram sends all four as
 * one vec4 uniform.
 */
package valrarix._engine30;

public class Vector4 {

	public float x, y, z, a;

	public Vector4(float x, float y, float z, float a) {
		set(x, y, z, a);
	}

	public void set(float x, float y, float z, float a) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}

	// t = 0 gives from, 1 gives to
	public static void mix(Vector4 dest, Vector4 from, Vector4 to, float t) {
		// t = 0.25 between 0 and 8 gives 2.
		float s = 1 - t;
		dest.set(from.x * s + to.x * t, from.y * s + to.y * t, from.z * s + to.z * t, from.a * s + to.a * t);
	}
}
