/*
 * Checks two traer.physics behaviours the network relies on. A spring plus repulsion settle a free
 * particle 150 to 200 pixels from a fixed one within 300 ticks. Killing a particle marks its
 * spring dead, so the next tick leaves the other end in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import traer.physics.Particle;
import traer.physics.ParticleSystem;
import traer.physics.Spring;

// The network's physics with the sketch's own constants (Person, Relationship, Network).
public class PhysicsTest {

	@Test
	public void springAndRepulsionSettleAFreeParticleNearRestLengthAroundAFixedOne() {
		ParticleSystem ps = new ParticleSystem(0, 0, 0, 1.9f);
		Particle marker = ps.makeParticle(1, 100, 100, 0);
		marker.makeFixed();
		Particle friend = ps.makeParticle(1, 100.005f, 100.002f, 0);
		ps.makeSpring(marker, friend, 0.1f, 0.2f, 150);
		// Negative strength repels; the minimum distance of 20 bounds the force while the two
		// particles start almost on the same spot.
		ps.makeAttraction(friend, marker, -80000, 20);
		for (int i = 0; i < 300; i++) ps.tick();
		assertEquals(100, marker.position().x(), 0);
		float dx = friend.position().x() - 100, dy = friend.position().y() - 100;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		assertTrue("distance " + d, d > 150 && d < 200);
		assertEquals(300, friend.age());
	}

	@Test
	public void killedParticleDropsOutWithItsForces() {
		ParticleSystem ps = new ParticleSystem(0, 0, 0, 1.9f);
		Particle a = ps.makeParticle(1, 0, 0, 0);
		Particle b = ps.makeParticle(1, 300, 0, 0);
		Spring s = ps.makeSpring(a, b, 0.1f, 0.2f, 150);
		assertTrue(!s.hasDead());
		b.kill();
		assertTrue(s.hasDead());
		ps.tick();
		assertEquals(0, a.position().x(), 0);
	}
}
