package obladex.gcode;

import java.io.IOException;

/** Reads g-code files through a FileAccessor, which serves a file's bytes by name. */
public class FileReader {
	public interface FileAccessor {
		byte[] readFile(String fileName) throws IOException;
	}

	/** The lines of the file, without their line ends. */
	public static String[] readLines(FileAccessor accessor, String fileName) throws IOException {
		return new String(accessor.readFile(fileName)).split("\r\n|\r|\n", -1);
	}
}
