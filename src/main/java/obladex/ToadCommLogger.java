package obladex;

import java.io.PrintStream;

/** Logs the messages sent to the motor board and its responses as hex lines while logging. */
public class ToadCommLogger {
	private volatile PrintStream m_Out;

	public void startLogging(PrintStream out) {
		m_Out = out;
	}

	public void stopLogging() {
		m_Out = null;
	}

	/** running[0] is 1 while a program runs. */
	public void logMessage(byte[] running, byte[] message) {
		log((running[0] != 0 ? "R>" : " >"), message);
	}

	public void logResponse(byte[] response) {
		log(" <", response);
	}

	private void log(String prefix, byte[] data) {
		PrintStream out = m_Out;
		if (out == null)
			return;
		StringBuilder sb = new StringBuilder(prefix);
		if (data == null)
			sb.append("null");
		else
			for (byte b : data)
				sb.append(String.format("%02X", b));
		out.println(sb);
	}
}
