// Replacement for Traer Physics (see Vector3D): a point mass of a ParticleSystem.
package traer.physics;

public class Particle {

	float mass;
	Vector3D position;
	Vector3D velocity = new Vector3D(0, 0, 0);
	Vector3D force = new Vector3D(0, 0, 0);
	boolean fixed = false;
	boolean dead = false;
	int age = 0;

	Particle(float mass, float x, float y, float z) {
		this.mass = mass;
		position = new Vector3D(x, y, z);
	}

	public Vector3D position() { return position; }

	public void makeFixed() {
		fixed = true;
		velocity = new Vector3D(0, 0, 0);
	}

	public void makeFree() { fixed = false; }

	public boolean isFixed() { return fixed; }

	public void moveTo(float x, float y, float z) {
		position = new Vector3D(x, y, z);
	}

	/** Takes the particle out of its system; the forces on it go with it. */
	public void kill() { dead = true; }

	/** Ticks lived. */
	public int age() { return age; }
}
