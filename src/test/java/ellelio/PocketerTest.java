package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import obladex.gcode.MachState;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Pocket on the closed outline of test9.dxf, as SketchView reads it; I/J absolute and incremental (needs a display). */
class PocketerTest {
	@Test
	void perimeterOfTheSketchOutline() {
		List<Path> paths = new SketchView().getPaths();
		assertEquals(3, paths.size()); // outline, circle, open polyline
		assertEquals(2, paths.stream().filter(Path::isClosed).count());
		Path outline = paths.stream().filter(p -> p.isClosed() && p.getVertices().size() == 5).findFirst().get();

		GcodeEditor editor = new GcodeEditor(true, new File("test"));
		CamGen cam = new CamGen(editor);
		MachState state = new MachState("", true);
		cam.reset(state);
		new Pocketer().generatePerimeter(cam, outline);
		// clockwise from the last vertex, reached at safe Z: the arc about 0,0 is a G2 (its centre may round to -0.000)
		assertEquals(String.join("\n", "G0 Z 100.000", "G0 X -60.000 Y 40.000", "G1 Z 80.000 F 1.000",
				"G1 X 0.000 Y 40.000", "G2 X 40.000 Y 0.000 I 0.000 J 0.000", "G1 X 40.000 Y -40.000",
				"G1 X -60.000 Y -40.000", "G1 X -60.000 Y 40.000", ""), editor.getText().replace("-0.000", "0.000"));

		state.setParam(15134, true);
		assertEquals(" I -10.000 J 5.000", cam.getIJ(new Vector3d(10, 0, 0), new Vector2d(0, 5)));
	}
}
