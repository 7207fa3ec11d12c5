/**
 * Action run from an entry that isSelectable can lock.
 */
public interface Task {

	/**
	 * Runs this task.
	 */
	public void run();

	/**
	 * Checks whether the entry that runs this task can be chosen.
	 *
	 * @return true if it can be chosen; false while it is locked
	 */
	boolean isSelectable();
}
