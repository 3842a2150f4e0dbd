/*
 * Parses the bundled small.dxf resource and one inline DXF string, then checks values read, clones
 * made with a transform matrix, the JSON-style toString text and a viewport mapping. Model-space
 * entities come back in file order, so tests address them by index 0 to 5.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Reads a small drawing: header variable, layer table, lines, arc, circle, lwpolyline; skips TEXT and paper space; clones, JSON, viewport. */
class DxfFileTest {
	@Test
	void readsModelSpaceEntities() {
		// The constructor parses the whole stream; header variables are then looked up by name,
		// and an unknown name throws IllegalArgumentException.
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
		// Arc angles are kept in degrees as stored, here a half circle from 0 to 180.
		assertEquals(180, a.getEndAngle());

		DxfFile.Circle c = (DxfFile.Circle) es.get(4);
		assertEquals(new Vector3d(20, 0, 0), c.getCenter());
		assertEquals(2, c.getRadius());

		String pl = ((DxfFile.LWPolyline) es.get(5)).toString();
		// toString prints JSON-like text in which each polyline vertex is an array, with a fourth
		// element only when it carries a bulge.
		assertTrue(pl.contains("\"closed\": true"), pl);
		// a bulge (42) stays with its own vertex when other vertices have none
		assertTrue(pl.contains("[30.000000, 0.000000, 0.000000]"), pl);
		assertTrue(pl.contains("[32.000000, 0.000000, 0.000000, 1.000000]"), pl);
		assertTrue(pl.contains("[34.000000, 0.000000, 0.000000]"), pl);
	}

	@Test
	void cloneTransformsTheCopyOnly() {
		List<DxfFile.GraphicalEntity> es = new DxfFile(getClass().getResourceAsStream("small.dxf")).getModelSpace();
		// Translate then scale maps p to 2p + (10, 20, 0): the end (10,0,0) becomes (30,20,0), the
		// arc centre (5,10) becomes (20,40), and radius 5 becomes 10.
		Matrix4d m = new Matrix4d().translate(10, 20, 0).scale(2);
		DxfFile.Line l0 = (DxfFile.Line) es.get(0), l = (DxfFile.Line) l0.clone(m);
		assertEquals(new Vector3d(30, 20, 0), l.getEndPoint());
		assertEquals(new Vector3d(10, 0, 0), l0.getEndPoint());
		DxfFile.Arc a = (DxfFile.Arc) es.get(2), ac = (DxfFile.Arc) ((DxfFile.GraphicalEntity) a).clone(m);
		assertEquals(new Vector3d(20, 40, 0), ac.getCenter());
		assertEquals(10, ac.getRadius());
		assertEquals(new Vector3d(5, 10, 0), a.getCenter());
		DxfFile.GraphicalEntity p = es.get(5);
		String pc = p.clone(m).toString();
		// Vertex (32,0) maps to 2*32+10 = 74 and 0*2+20 = 20, while its bulge of 1 is unchanged.
		assertTrue(pc.contains("[74.000000, 20.000000, 0.000000, 1.000000]"), pc); // a bulge has no unit
		assertTrue(p.toString().contains("[32.000000, 0.000000, 0.000000, 1.000000]"), p.toString());
		DxfFile.Ellipse e = new DxfFile.Ellipse(l0.getLayer(), l0.getExtDir(), new Vector3d(1, 1, 0), new Vector3d(3, 0, 0), 0.5, 0, 1);
		String ec = e.clone(m).toString();
		// The centre (1,1) is moved to (12,22), but the major axis is a direction, so it is only
		// scaled, from (3,0,0) to (6,0,0).
		assertTrue(ec.contains("\"center\": [12.000000, 22.000000, 0.000000]") && ec.contains("\"major-axis\": [6.000000, 0.000000, 0.000000]"), ec);
		assertTrue(e.toString().contains("\"center\": [1.000000, 1.000000, 0.000000]"), e.toString());
		// lines read without an extrusion direction share the default one
		l0.clone(new Matrix4d().rotateX(Math.PI / 2));
		assertEquals(new Vector3d(0, 0, 1), es.get(1).getExtDir());
	}

	@Test
	void writesJsonAndReadsPolylineWithoutFlags() {
		List<DxfFile.GraphicalEntity> es = new DxfFile(getClass().getResourceAsStream("small.dxf")).getModelSpace();
		assertTrue(es.get(0).toString().contains("\"layer\": \"0\","), es.get(0).toString());
		assertTrue(es.get(4).toString().endsWith("}"), es.get(4).toString());

		// Group codes and values alternate line by line; this polyline declares one vertex with
		// code 90 and has no 70 flags group.
		String dxf = "0\nSECTION\n2\nENTITIES\n0\nLWPOLYLINE\n90\n1\n10\n1\n20\n2\n0\nENDSEC\n0\nEOF\n";
		assertEquals(1, new DxfFile(new ByteArrayInputStream(dxf.getBytes())).getModelSpace().size());
	}

	@Test
	void viewportMapsModelToPaper() {
		// Model (11,10) is 1 right of the view centre (10,10); a quarter turn makes that (0,1),
		// scaling by 20/10 = 2 gives (0,2), and adding the paper centre (100,50) gives (100,52).
		DxfFile.ViewPort vp = new DxfFile.ViewPort(new Vector3d(100, 50, 0), 20, new Vector3d(10, 10, 0), 10, Math.PI / 2);
		Vector3d p = vp.getTransform().transformPosition(new Vector3d(11, 10, 0));
		assertTrue(p.equals(new Vector3d(100, 52, 0), 1e-9), p.toString());
	}
}
