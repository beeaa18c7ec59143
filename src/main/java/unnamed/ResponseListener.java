/*
 * Callbacks reporting an operation's completion, a tagged answer, or an error.
 */
package unnamed;

public interface ResponseListener {

	public abstract void onDone();

	public abstract void onAnswer(String answer, String tag);

	public abstract void onError(String errorMessage);

}
