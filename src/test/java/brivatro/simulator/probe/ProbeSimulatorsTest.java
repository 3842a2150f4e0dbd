package brivatro.simulator.probe;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import org.junit.jupiter.api.Test;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

/** Where the simulated probes touch, and the shapes their scenes are drawn with. */
class ProbeSimulatorsTest {

	@Test
	void edgeProbeTouchesTheYEdgeWithTheBallAsDrawn() {
		EdgeProbingSimulator ps = new EdgeProbingSimulator(1, 1, 0);
		// stock edge at Y 20, ball radius 3 drawn 0.5 off the shaft in Y: contact from Y 16.5
		assertFalse(ps.getProbeState(new double[] { 80, 16.4, 20 }));
		assertTrue(ps.getProbeState(new double[] { 80, 16.5, 20 }));
	}

	@Test
	void ringGageBoreBottomIsBelowTheRingTop() {
		ProbeSimulator ps = new ProbeSimulator(); // probe offset 1, 2: bore center at 39, 28
		assertFalse(ps.getProbeState(new double[] { 39, 28, -1 }));
		assertTrue(ps.getProbeState(new double[] { 39, 28, -6 }));
		assertFalse(ps.getProbeState(new double[] { 10, 10, 11 })); // over the plate, away from the bore
		assertTrue(ps.getProbeState(new double[] { 10, 10, 9 }));
	}

	@Test
	void downwardDiskHasDownwardNormalsAtTheCentreToo() {
		FloatBuffer[] normals = new FloatBuffer[1];
		GL gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL.class }, (p, m, a) -> {
			if (m.getName().equals("glNormalPointer"))
				normals[0] = (FloatBuffer) a[2];
			return null;
		});
		GLShape.createDisk(3, -1f, 4).render(gl); // as the touch plate scene draws the tool's bottom
		for (int i = 2; i < normals[0].limit(); i += 3)
			assertEquals(-1, normals[0].get(i));
	}
}
