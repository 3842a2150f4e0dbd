/*
 * Exercises GcodeEditor on files in a temporary folder. Loading turns CR LF into LF in the text,
 * saving writes the loaded ending back, and the dirty flag follows edits, saves and undo. A failed
 * load makes saving ask for another file instead of writing over the original, and the Meta-Z
 * binding undoes without typing a z.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Loads a CR LF file, edits it and saves it back with CR LF endings; dirty state; Meta shortcuts (needs a display). */
class GcodeEditorTest {
	@Test
	void saveKeepsLoadedLineEndings(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.nc").toFile();
		Files.write(f.toPath(), "G0 X1\r\nG1 Y2\r\n".getBytes(StandardCharsets.UTF_8));
		GcodeEditor e = new GcodeEditor(false, f);
		int[] changes = { 0 };
		// The listener fires at least for the insert and again for the save, hence the check for
		// two or more calls.
		e.setEditListener(ed -> changes[0]++);
		assertEquals("G0 X1\nG1 Y2\n", e.getText());
		assertFalse(e.isDirty());

		e.insert(e.getLineStart(2), "M3\n");
		assertTrue(e.isDirty());
		assertTrue(e.saveFile());
		assertFalse(e.isDirty());
		assertTrue(changes[0] >= 2);
		assertEquals("G0 X1\r\nM3\r\nG1 Y2\r\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void editAfterUndoPastSaveIsDirty(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.nc").toFile();
		Files.write(f.toPath(), "G0\n".getBytes(StandardCharsets.UTF_8));
		GcodeEditor e = new GcodeEditor(false, f);
		e.insert(2, " X1");
		assertTrue(e.saveFile());
		((JComponent) e.getViewport().getView()).getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK)).actionPerformed(null);
		e.insert(2, " Y");
		assertEquals("G0 Y\n", e.getText());
		// The text "G0 Y" differs from the saved "G0 X1", so after undoing past the save point a
		// new edit has to count as unsaved.
		assertTrue(e.isDirty());
	}

	@Test
	void failedLoadIsNotSavedOverTheFile(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("a.nc"), "G0 X1\n".getBytes(StandardCharsets.UTF_8));
		// The file is one byte shorter than its length said by the time it is read, so the load fails.
		File f = new File(dir.toFile(), "a.nc") {
			@Override
			public long length() { return super.length() + 1; }
		};
		boolean[] asked = { false };
		// A null save file leaves saveFile nowhere to write, so it returns false and the original
		// content survives.
		GcodeEditor e = new GcodeEditor(false, f) {
			@Override
			public File getSaveFile() { asked[0] = true; return null; }
		};
		assertFalse(e.saveFile());
		assertTrue(asked[0]);
		assertEquals("G0 X1\n", Files.readString(f.toPath()));
	}

	@Test
	void metaZUndoesWithoutTypingZ() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			GcodeEditor e = new GcodeEditor(true, new File("test"));
			JFrame f = new JFrame();
			f.add(e);
			f.pack();
			f.setVisible(true); // the shortcuts are bound for a showing window
			e.insert(0, "G0 X1\n");
			e.insert(6, "M2\n");
			Component text = e.getViewport().getView();
			text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, InputEvent.META_DOWN_MASK, KeyEvent.VK_Z, 'z'));
			// The KEY_TYPED 'z' that follows the shortcut must not be inserted, or the text would
			// not return to its first line alone.
			text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, InputEvent.META_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'z'));
			assertEquals("G0 X1\n", e.getText());
			f.dispose();
		});
	}
}
