// Replacement for Traer Physics (see Vector3D): a damped spring between two particles.
package traer.physics;

public class Spring {

	Particle a, b;
	float strength, damping, restLength;

	Spring(Particle a, Particle b, float strength, float damping, float restLength) {
		this.a = a;
		this.b = b;
		this.strength = strength;
		this.damping = damping;
		this.restLength = restLength;
	}

	public Particle getOneEnd() { return a; }
	public Particle getTheOtherEnd() { return b; }
	public float strength() { return strength; }
	public void setStrength(float s) { strength = s; }

	/** True once one of its ends was killed. */
	public boolean hasDead() { return a.dead || b.dead; }

	/** Pulls the ends toward the rest length, damped along the spring. */
	void apply() {
		Vector3D d = a.position.minus(b.position);
		float length = d.length();
		if (length == 0) return;
		Vector3D dir = d.times(1 / length);
		float closing = dir.x * (a.velocity.x - b.velocity.x) + dir.y * (a.velocity.y - b.velocity.y) + dir.z * (a.velocity.z - b.velocity.z);
		Vector3D f = dir.times(-strength * (length - restLength) - damping * closing);
		a.force = a.force.add(f);
		b.force = b.force.minus(f);
	}
}
