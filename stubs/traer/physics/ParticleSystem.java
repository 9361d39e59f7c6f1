// Replacement for Traer Physics (see Vector3D): particles moved by gravity, drag, springs and
// attractions, one tick a frame. Its methods are synchronized: TUIO adds persons from another thread.
package traer.physics;

import java.util.ArrayList;
import java.util.Iterator;

public class ParticleSystem {

	/** Each tick is integrated in this many steps, which keeps strong drag and springs stable. */
	static final int STEPS = 10;

	Vector3D gravity;
	float drag;
	ArrayList<Particle> particles = new ArrayList<Particle>();
	ArrayList<Spring> springs = new ArrayList<Spring>();
	ArrayList<Attraction> attractions = new ArrayList<Attraction>();

	public ParticleSystem(float gx, float gy, float gz, float drag) {
		gravity = new Vector3D(gx, gy, gz);
		this.drag = drag;
	}

	public synchronized Particle makeParticle(float mass, float x, float y, float z) {
		Particle p = new Particle(mass, x, y, z);
		particles.add(p);
		return p;
	}

	public synchronized Spring makeSpring(Particle a, Particle b, float strength, float damping, float restLength) {
		Spring s = new Spring(a, b, strength, damping, restLength);
		springs.add(s);
		return s;
	}

	/** A positive strength pulls the two together, a negative one pushes them apart. */
	public synchronized void makeAttraction(Particle a, Particle b, float strength, float minDistance) {
		attractions.add(new Attraction(a, b, strength, minDistance));
	}

	public synchronized void tick() {
		for (Iterator<Particle> i = particles.iterator(); i.hasNext();) if (i.next().dead) i.remove();
		for (Iterator<Spring> i = springs.iterator(); i.hasNext();) if (i.next().hasDead()) i.remove();
		for (Iterator<Attraction> i = attractions.iterator(); i.hasNext();) {
			Attraction at = i.next();
			if (at.a.dead || at.b.dead) i.remove();
		}
		float dt = 1f / STEPS;
		for (int step = 0; step < STEPS; step++) {
			for (Particle p : particles) p.force = gravity.times(p.mass).minus(p.velocity.times(drag));
			for (Spring s : springs) s.apply();
			for (Attraction at : attractions) at.apply();
			for (Particle p : particles) {
				if (p.fixed) continue;
				p.velocity = p.velocity.add(p.force.times(dt / p.mass));
				p.position = p.position.add(p.velocity.times(dt));
			}
		}
		for (Particle p : particles) p.age++;
	}

	/** Force strength*m1*m2/distance² between two particles, the distance held at minDistance or more. */
	static class Attraction {

		Particle a, b;
		float strength, minDistance;

		Attraction(Particle a, Particle b, float strength, float minDistance) {
			this.a = a;
			this.b = b;
			this.strength = strength;
			this.minDistance = minDistance;
		}

		void apply() {
			Vector3D d = b.position.minus(a.position);
			float length = d.length();
			if (length == 0) return;
			float distance = Math.max(length, minDistance);
			Vector3D f = d.times(strength * a.mass * b.mass / (distance * distance) / length);
			a.force = a.force.add(f);
			b.force = b.force.minus(f);
		}
	}
}
