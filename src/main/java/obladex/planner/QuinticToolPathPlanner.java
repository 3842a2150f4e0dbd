package obladex.planner;

import obladex.gcode.Machcode;
import obladex.gcode.Machcode.SegmentType;

/**
 * Plans each segment on its own with a quintic profile (smooth start and stop: zero velocity and
 * acceleration at both ends), sampled every 10 ms; each sample, multiplied by the scalers, goes to
 * the pipeline tagged with its block.
 */
public class QuinticToolPathPlanner implements ToolPathPlannerInterface {
	public static final double PERIOD = 0.01;
	final String m_Name;
	final MovePipeline m_Pipeline, m_Monitor;
	double[] m_Pos, m_Scalers;
	double m_Acceleration, m_MaxVelocity, m_DefaultFeed, m_VelocityFactor = 1, m_Jerk;

	/** monitor, if given, gets the same samples unscaled (units). */
	public QuinticToolPathPlanner(String name, int axes, MovePipeline pipeline, MovePipeline monitor) {
		m_Name = name;
		m_Pipeline = pipeline;
		m_Monitor = monitor;
		m_Pos = new double[axes];
		m_Scalers = new double[axes];
		java.util.Arrays.fill(m_Scalers, 1);
	}

	@Override
	public void setParameters(double acceleration, double maxVelocity, double defaultFeed, double velocityFactor, double jerk) {
		m_Acceleration = acceleration;
		m_MaxVelocity = maxVelocity;
		m_DefaultFeed = defaultFeed;
		m_VelocityFactor = velocityFactor;
		m_Jerk = jerk;
	}

	@Override
	public void setScalers(double[] scalers) {
		m_Scalers = scalers.clone();
	}

	@Override
	public void startPlanner(boolean reset, double[] start) {
		if (reset)
			System.arraycopy(start, 0, m_Pos, 0, Math.min(start.length, m_Pos.length));
	}

	@Override
	public void queueSegment(double velocity, Machcode segment) throws InterruptedException {
		int n = m_Pos.length;
		double[] p0 = m_Pos.clone(), p1 = new double[n];
		System.arraycopy(segment.getPosition(), 0, p1, 0, Math.min(n, segment.getPosition().length));
		boolean arc = segment.m_Type == SegmentType.MOVE_ARC_CW || segment.m_Type == SegmentType.MOVE_ARC_CCW;
		double cx = 0, cy = 0, r0 = 0, r1 = 0, a0 = 0, da = 0, len = 0;
		for (int i = arc ? 2 : 0; i < n; i++)
			len += (p1[i] - p0[i]) * (p1[i] - p0[i]);
		if (arc) {
			double[] c = ((Machcode.ArcMove) segment).getCenter();
			cx = c[0];
			cy = c[1];
			r0 = Math.hypot(p0[0] - cx, p0[1] - cy);
			r1 = Math.hypot(p1[0] - cx, p1[1] - cy);
			a0 = Math.atan2(p0[1] - cy, p0[0] - cx);
			da = Math.atan2(p1[1] - cy, p1[0] - cx) - a0;
			// CCW sweeps 0 < da <= 2 pi, CW -2 pi <= da < 0; equal ends make a full circle
			if (segment.m_Type == SegmentType.MOVE_ARC_CCW) {
				while (da <= 1e-12) da += 2 * Math.PI;
			} else
				while (da >= -1e-12) da -= 2 * Math.PI;
			double xy = Math.abs(da) * (r0 + r1) / 2;
			len += xy * xy;
		}
		len = Math.sqrt(len);
		double v = (velocity > 0 ? velocity : m_DefaultFeed) * (m_VelocityFactor > 0 ? m_VelocityFactor : 1);
		if (m_MaxVelocity > 0)
			v = Math.min(v, m_MaxVelocity);
		v /= 60;
		// peak velocity of the quintic is 1.875 L/T, acceleration 5.7735 L/T^2, jerk 60 L/T^3
		double t = v > 0 ? 1.875 * len / v : 0;
		if (m_Acceleration > 0)
			t = Math.max(t, Math.sqrt(5.7735 * len / m_Acceleration));
		if (m_Jerk > 0)
			t = Math.max(t, Math.cbrt(60 * len / m_Jerk));
		int steps = Math.max(1, (int) Math.ceil(t / PERIOD - 1e-9));
		double[] p = new double[n], out = new double[n];
		for (int k = 1; k <= steps; k++) {
			double u = (double) k / steps, s = u * u * u * (10 - 15 * u + 6 * u * u);
			if (k == steps)
				s = 1;
			for (int i = 0; i < n; i++)
				p[i] = p0[i] + (p1[i] - p0[i]) * s;
			if (arc && k < steps) {
				double a = a0 + da * s, r = r0 + (r1 - r0) * s;
				p[0] = cx + r * Math.cos(a);
				p[1] = cy + r * Math.sin(a);
			}
			for (int i = 0; i < n; i++)
				out[i] = p[i] * m_Scalers[i];
			m_Pipeline.queueMove(segment, out.clone());
			if (m_Monitor != null)
				m_Monitor.queueMove(segment, p.clone());
		}
		m_Pos = p1;
	}

	@Override
	public void flush() throws InterruptedException {
		m_Pipeline.flush();
		if (m_Monitor != null)
			m_Monitor.flush();
	}
}
