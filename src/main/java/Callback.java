/**
 * Declares error, confirm and cancel notifications, the first two carrying text.
 */
public interface Callback {
	public void onError(final String text);
	public void onConfirm(final String text, final String parameterName);
	public void onCancel();
}
