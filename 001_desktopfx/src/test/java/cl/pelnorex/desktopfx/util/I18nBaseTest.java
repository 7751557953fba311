package cl.pelnorex.desktopfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The desktop's threads (FX, server poller, NetServer) format messages at the same time: each gets its own text.
 */
class I18nBaseTest {

	@Test
	void messagesFormattedOnSeveralThreads() throws Exception {
		// Each task checks the text of its own page, so text formatted for another thread fails an
		// assertion.
		CompletableFuture<?>[] runs = new CompletableFuture<?>[4];
		for (int t = 0; t < runs.length; t++) {
			final String page = "Page" + t;
			runs[t] = CompletableFuture.runAsync(() -> {
				for (int i = 0; i < 20000; i++) {
					assertEquals("Do you want to delete the page " + page + "?", I18n.i18n("ConfDeletePage", page));
				}
			});
		}
		// get rethrows the first failure wrapped in an ExecutionException.
		CompletableFuture.allOf(runs).get();
	}

}
