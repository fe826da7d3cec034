package co.ralnovan.chameleon.util;

/**
 * Implementations decide where and when each posted runnable runs.
 */
public interface IInvokable {
	/**
	 * Posts a runnable.
	 * @param runnable the task to post
	 */
	public void post(Runnable runnable);

}
