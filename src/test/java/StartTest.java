import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends Harness {
	@Test
	public void startsThroughTheSplashToTheMainMenu() {
		start();
		waitFor(() -> (int) field("splashStage") == 0);
		assertEquals(0, Storage.getState());
		// A key skips the white stage; the blue stage requests the title music.
		key(FIRE);
		waitFor(() -> (int) field("splashStage") == 1);
		assertEquals(131078, Music.playing);
		// The blue stage ends by itself and the framework opens its main menu.
		waitFor(() -> Storage.getState() == 4);
		assertEquals(0, Storage.menuResult);
		assertEquals("Play", ((String[]) field(Renderer.class, "items"))[0]);
	}
}
