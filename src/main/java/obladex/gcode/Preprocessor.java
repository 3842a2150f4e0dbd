package obladex.gcode;

/** Sees each line before it is parsed; returns the line to parse (an empty one for nothing). */
public interface Preprocessor {
	String preprocess(String line);
}
