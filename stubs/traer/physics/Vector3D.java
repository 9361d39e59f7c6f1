// Replacement for Traer Physics (the served 3.0 has another API), written from the sketch's calls.
package traer.physics;

public class Vector3D {

	float x, y, z;

	Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D v) {
		this(v.x, v.y, v.z);
	}

	public float x() { return x; }
	public float y() { return y; }

	public Vector3D minus(Vector3D v) {
		return new Vector3D(x - v.x, y - v.y, z - v.z);
	}

	public Vector3D times(float f) {
		return new Vector3D(x * f, y * f, z * f);
	}

	public Vector3D add(Vector3D v) {
		return new Vector3D(x + v.x, y + v.y, z + v.z);
	}

	float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
}
