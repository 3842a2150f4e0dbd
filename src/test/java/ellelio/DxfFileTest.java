package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Reads a small drawing: header variable, layer table, lines, arc, circle, lwpolyline; skips TEXT and paper space. */
class DxfFileTest {
	@Test
	void readsModelSpaceEntities() {
		DxfFile f = new DxfFile(getClass().getResourceAsStream("small.dxf"));
		assertEquals(2.5, f.getSysVarDouble("$TEXTSIZE"));
		assertThrows(IllegalArgumentException.class, () -> f.getSysVar("$NONE"));

		List<DxfFile.GraphicalEntity> es = f.getModelSpace();
		assertEquals(6, es.size()); // TEXT skipped, the paper-space LINE kept out
		DxfFile.Line l0 = (DxfFile.Line) es.get(0), l1 = (DxfFile.Line) es.get(1), l3 = (DxfFile.Line) es.get(3);
		assertEquals(new Vector3d(0, 0, 0), l0.getStartPoint());
		assertEquals(new Vector3d(10, 0, 0), l0.getEndPoint());
		assertEquals(new Vector3d(10, 10, 0), l1.getEndPoint());
		assertEquals(new Vector3d(0, 10, 0), l3.getStartPoint());
		assertEquals("0", l0.getLayer().getName());
		assertEquals(7, l0.getLayer().getColor());
		assertEquals(new Vector3d(0, 0, 1), l0.getExtDir());

		DxfFile.Arc a = (DxfFile.Arc) es.get(2);
		assertEquals(new Vector3d(5, 10, 0), a.getCenter());
		assertEquals(5, a.getRadius());
		assertEquals(0, a.getStartAngle());
		assertEquals(180, a.getEndAngle());

		DxfFile.Circle c = (DxfFile.Circle) es.get(4);
		assertEquals(new Vector3d(20, 0, 0), c.getCenter());
		assertEquals(2, c.getRadius());

		String pl = ((DxfFile.LWPolyline) es.get(5)).toString();
		assertTrue(pl.contains("\"closed\": true"), pl);
		// a bulge (42) stays with its own vertex when other vertices have none
		assertTrue(pl.contains("[30.000000, 0.000000, 0.000000]"), pl);
		assertTrue(pl.contains("[32.000000, 0.000000, 0.000000, 1.000000]"), pl);
		assertTrue(pl.contains("[34.000000, 0.000000, 0.000000]"), pl);
	}
}
