/*
 * When run, destroys and nulls the static TgStreamReader.w, if set.
 */
package com.obrozo.connection;

final class StreamReaderDestroyer extends Thread {
	@Override
	public final void run() {
		if (TgStreamReader.w != null) {
			TgStreamReader.w.destroy();
			TgStreamReader.w = null;
		}
	}
}
