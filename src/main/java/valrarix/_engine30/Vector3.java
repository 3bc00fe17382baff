package valrarix._engine30;

public class Vector3 {

	public float x, y, z;

	public Vector3() {
		this(0, 0, 0);
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	// A zero vector stays zero
	public void normalize() {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length > 0) {
			x /= length;
			y /= length;
			z /= length;
		}
	}

	// Right-handed rotations; positive degrees turn y towards z
	public void rotateAroundX(float degrees) {
		double r = Math.toRadians(degrees);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		set(x, y * c - z * s, y * s + z * c);
	}

	// positive degrees turn x towards y
	public void rotateAroundZ(float degrees) {
		double r = Math.toRadians(degrees);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		set(x * c - y * s, x * s + y * c, z);
	}

	public float dotProduct(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * Heading in the x-y plane, in degrees from +x towards +y: (0, 1, 0) gives 90.
	 */
	public float angleZ() {
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	// dest may be a or b
	public static void crossProduct(Vector3 dest, Vector3 a, Vector3 b) {
		dest.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
