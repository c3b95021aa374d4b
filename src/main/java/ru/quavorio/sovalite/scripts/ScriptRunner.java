/*
 * Receives lifecycle callbacks from a ChainScript: start, per-step progress, error and success.
 */
package ru.quavorio.sovalite.scripts;

public interface ScriptRunner {
	void onStart();

	void onProgress(int step, float progress);

	void onError();

	void onSuccess();
}
