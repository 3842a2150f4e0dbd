/*
 * Checks that a closed path prints as a JSON object, with each vertex listed as x, y, z and bulge.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PathTest {
	@Test
	void toStringIsJson() {
		Path p = Path.Path(7, true, Path.Vertex(1, 2, 0, 0.5));
		assertEquals("{\"handle\":7, \"kind\": \"path\", \"vertices\": [[1.0, 2.0, 0.0, 0.5]],\"closed\": true}",
				p.toString());
	}
}
