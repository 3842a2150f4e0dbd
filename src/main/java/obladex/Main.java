package obladex;

/** The machine-control program's start class. */
public class Main {
	public static ToadCommLogger m_ToadCommLogger = new ToadCommLogger();
}
