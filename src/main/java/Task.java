public interface Task {

	/**
	 * Runs this task.
	 */
	public void run();

	/**
	 * Checks whether the task has finished.
	 *
	 * @return true if the task is complete; false otherwise
	 */
	boolean isDone();
}
