package obladex.gcode;

/** Where a block comes from: file name and line (1 based). */
public class FilePos {
	public final String m_FileName;
	public final int m_Line;

	public FilePos(String fileName, int line) {
		m_FileName = fileName;
		m_Line = line;
	}

	@Override
	public String toString() {
		return m_FileName + ":" + m_Line;
	}
}
