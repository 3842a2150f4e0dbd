package brivatro.simulator.probe;

import brivatro.simulator.BrivaTroSimulator2;

/**
 * Combines a ring gage and a touch plate at the same center, and answers contact from both.
 */
public class ProbeSimulator implements BrivaTroSimulator2.ProbeSimulatorInterface {

	public static final double RING_GAGE_X = 40, RING_GAGE_Y = 30, RING_GAGE_SIZE = 20, RING_GAGE_BOTTOM = -5;
	public static final double TOUCH_PLATE_X = 40, TOUCH_PLATE_Y = 30, TOUCH_PLATE_ROT = 0;
	public static final double TOUCH_PLATE_WIDTH = 80, TOUCH_PLATE_HEIGHT = 60, TOUCH_PLATE_TOP = 10;

	private RingGageSimulator m_RingGage;
	private TouchPlateSimulator m_TouchPlate;

	public ProbeSimulator() {
		m_RingGage = new RingGageSimulator(RING_GAGE_X, RING_GAGE_Y, RING_GAGE_SIZE);
		m_TouchPlate = new TouchPlateSimulator(TOUCH_PLATE_X, TOUCH_PLATE_Y, TOUCH_PLATE_ROT, TOUCH_PLATE_WIDTH, TOUCH_PLATE_HEIGHT);

		// The same orientation and probe radius/offset are pushed to both parts so their answers
		// agree.
		setProbeOrienation(false);
		setProbeSizeAndOffset(3, 1, 2);
	}

	@Override
	public boolean getProbeState(double[] pos) {
		// The ring is asked at Z 0, where it reports its bore wall alone: below its own bottom (0)
		// it reports contact everywhere.
		final boolean inGageHole = !m_RingGage.getProbeState(new double[] { pos[0], pos[1], 0 });
		if (!m_TouchPlate.getProbeState(pos)) {
			return false;
		}
		// Inside the bore, clear of its wall, the result fires only below the bore bottom (-5).
		// Otherwise it fires below the top (10), and never unless the plate also reports contact.
		return inGageHole ? pos[2] < RING_GAGE_BOTTOM : pos[2] < TOUCH_PLATE_TOP;
	}

	@Override
	public void setProbeOrienation(boolean rotated180) {
		m_RingGage.setProbeOrienation(rotated180);
		m_TouchPlate.setProbeOrienation(rotated180);
	}

	@Override
	public void setProbeSizeAndOffset(double radius, double xOffset, double yOffset) {
		m_RingGage.setProbeSizeAndOffset(radius, xOffset, yOffset);
		m_TouchPlate.setProbeSizeAndOffset(radius, xOffset, yOffset);
	}

	/**
	 * Helper for dumping probing setup as ascii image
	 */
	public static void main(String... args) {
		final ProbeSimulator sim = new ProbeSimulator();
		final double pos[] = {0, 0, 0};
		// Rows run from y 60 down to 1 so the top row prints first; Z stays 0. B marks both, R the
		// ring alone, T the plate alone.
		for (double y = TOUCH_PLATE_HEIGHT; y > 0; y--) {
			for (double x = 0; x < TOUCH_PLATE_WIDTH; x++) {
				pos[0] = x;
				pos[1] = y;
				final boolean r = !sim.m_RingGage.getProbeState(pos);
				final boolean t = sim.m_TouchPlate.getProbeState(pos);
				if (r & t) System.out.print("B");
				else if (r) System.out.print("R");
				else if (t) System.out.print("T");
				else System.out.print(".");
			}
			System.out.println();
		}
	}

}
