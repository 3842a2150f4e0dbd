package obladex.planner;

import obladex.gcode.Machcode;

/** Turns move blocks into timed positions for a MovePipeline. */
public interface ToolPathPlannerInterface {
	/**
	 * Acceleration (units/s^2), maximum velocity and default feed (units/min), velocity factor
	 * (1 = as programmed), jerk (units/s^3); a limit of 0 is no limit.
	 */
	void setParameters(double acceleration, double maxVelocity, double defaultFeed, double velocityFactor, double jerk);

	/** Per axis factor from units to the pipeline's positions (steps per unit). */
	void setScalers(double[] scalers);

	/** Starts at start (units) if reset is set or nothing was planned before. */
	void startPlanner(boolean reset, double[] start);

	/** Plans a line, probing or arc block at velocity (units/min; 0 = default feed). */
	void queueSegment(double velocity, Machcode segment) throws InterruptedException;

	void flush() throws InterruptedException;
}
