package obladex.gcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a g-code file line by line, splits each line into words (a letter and a number, spaces
 * allowed between them) and has the Interpreter turn them into the Machcode chain.
 */
public class Parser {
	/** A syntax or semantic error, naming the file and line. */
	public static class ParseException extends Exception {
		public final FilePos m_FilePos;

		public ParseException(FilePos pos, String message) {
			super(pos + ": " + message);
			m_FilePos = pos;
		}
	}

	private static final Pattern WORD = Pattern.compile("\\s*([A-Za-z])\\s*([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*");
	private final Interpreter m_Interpreter;

	public Parser(Interpreter interpreter) {
		m_Interpreter = interpreter;
	}

	/**
	 * Parses the file up to and including line stopAtLine (all of it when negative) or its M2.
	 * Lines starting with ';' or '%' become COMMENT blocks; elsewhere ';' starts a comment.
	 */
	public Machcode parseFile(MachState state, FileReader.FileAccessor accessor, String fileName, int stopAtLine, Preprocessor preprocessor) throws ParseException, IOException {
		String[] lines = FileReader.readLines(accessor, fileName);
		Machcode head = m_Interpreter.start(state, new FilePos(fileName, 0));
		Machcode tail = head;
		ArrayList<Character> letters = new ArrayList<>();
		ArrayList<Double> values = new ArrayList<>();
		for (int i = 0; i < lines.length && (stopAtLine < 0 || i < stopAtLine) && tail.m_Type != Machcode.SegmentType.STOP; i++) {
			FilePos pos = new FilePos(fileName, i + 1);
			String line = preprocessor == null ? lines[i] : preprocessor.preprocess(lines[i]);
			String text = line.trim();
			if (text.startsWith(";") || text.startsWith("%")) {
				tail = tail.m_Next = new Machcode.Comment(line, pos);
				continue;
			}
			int c = text.indexOf(';');
			if (c >= 0)
				text = text.substring(0, c);
			letters.clear();
			values.clear();
			Matcher m = WORD.matcher(text);
			for (int at = 0; at < text.length(); at = m.end()) {
				if (!m.find(at) || m.start() != at)
					throw new ParseException(pos, "syntax error at '" + text.substring(at).trim() + "'");
				letters.add(Character.toUpperCase(m.group(1).charAt(0)));
				values.add(Double.valueOf(m.group(2)));
			}
			tail = m_Interpreter.execute(tail, letters, values, pos);
		}
		return head;
	}
}
