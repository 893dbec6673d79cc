package com.mivorio.dev683406.app1001962;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: the screens call it to load and
 * resume their content ads, and it shows none.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void initialize() {
	}

	public static void resume() {
	}
}
