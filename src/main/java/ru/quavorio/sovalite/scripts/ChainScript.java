package ru.quavorio.sovalite.scripts;

import android.os.Handler;

import unnamed.UiHelper;

/**
 * Base class for multi-step background scripts. Progress is reported to a {@link ScriptRunner} on the UI thread.<br>
 * If the task is boring and long (for example, deleting 1k+ posts), you can use this API and let user go away
 */

public abstract class ChainScript {
	private ScriptRunner runner;
	private Thread scriptThread;
	private int currentStep = 0;
	private Handler uiHandler;

	public ChainScript() {
		uiHandler = UiHelper.mainHandler;
	}

	/**
	 * Calls onStart on the calling thread, then runs onRun on a new worker thread. Every later
	 * callback is posted to the UI handler.
	 */
	public void run(ScriptRunner runner) {
		this.runner = runner;
		runner.onStart();
		scriptThread = new Thread() {
			@Override
			public void run() {
				onRun();
				try {
					interrupt();
					join();
				} catch (InterruptedException ignored) {} // noop
			}
		};
		scriptThread.start();
	}

	/**
	 * Valid only after run(), because scriptThread is assigned there. The interrupt makes a
	 * blocking sleep inside onRun throw.
	 */
	public void cancel() {
		scriptThread.interrupt();
		onCancel();
	}

	public int getCurrentStep() {
		return currentStep;
	}

	protected abstract void onRun();

	protected void onCancel() {}

	public abstract CharSequence getTitle();

	public abstract CharSequence getSubtitle();

	public abstract CharSequence getCurrentStepTitle();

	protected void dispatchNewStep(int step) {
		currentStep = step;
		uiHandler.post(() -> runner.onProgress(step, 0f));
	}

	/**
	 * currentStep is read when the posted runnable runs on the UI thread, not when it is posted.
	 */
	protected void dispatchCurrentProgress(float progress) {
		uiHandler.post(() -> runner.onProgress(currentStep, progress));
	}

	protected void dispatchOnError() {
		uiHandler.post(() -> runner.onError());
	}

	protected void dispatchOnSuccess() {
		uiHandler.post(() -> runner.onSuccess());
	}

	public abstract int getStepsCount();
}
