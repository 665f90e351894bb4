/*
 * Callbacks reporting a task's step progress, its completion or its failure.
 */
package jp.wellavio.io_explorer;

public interface ProgressEvent {
	boolean onProgressEventStep(long step, long step_max, String step_info);
	void onProgressEventComp();
	void onProgressEventFailed(String process_info);
}
