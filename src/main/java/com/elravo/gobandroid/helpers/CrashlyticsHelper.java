package com.elravo.gobandroid.helpers;

public class CrashlyticsHelper {

	// Endless recursion: crashes the thread with a StackOverflowError
	private static boolean doCrash(){
		return doCrash();
	}

	public static void forceCrash(){
		// The crash runs on a new thread, so only that thread dies and the caller returns at once.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doCrash();
			}
		});
		thread.start();
	}
}
