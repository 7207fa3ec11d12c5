/**
 * Task that, when run, marks its id as pending on the target screen stack, unless the target is
 * null. It always reports itself as selectable.
 */
public final class Notifier implements Task {

	private int id;
	private ScreenStack target;

	public Notifier(ScreenStack _target, int _id) {
		this.target = _target;
		this.id = _id;
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void run() {
		if (target != null)
			target.setPending( id);
	}
}
