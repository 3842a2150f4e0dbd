package obladex.planner;

/** Takes the planner's positions, one per 10 ms cycle, each tagged with the block it belongs to. */
public interface MovePipeline {
	void queueMove(Object tag, double[] pos) throws InterruptedException;

	/** Everything queued is to be carried out. */
	void flush() throws InterruptedException;
}
