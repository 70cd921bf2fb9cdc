/*
 * Checks the pack as the started game reads it: texts by id, the language list, an image, a data
 * stream, text formatting and sprite placement and timing through AnimSprite. Each test calls
 * start first, and then reads TextTable and AnimSprite directly.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PackTest extends Harness {
	@Test
	public void packLoadsAsTheProgramStartsIt() throws Exception {
		start();
		assertEquals("Sand", TextTable.getText(0));
		assertArrayEquals(new String[] { "English" }, TextTable.loadLanguageNames());
		assertArrayEquals(new String[] { "en" }, TextTable.getLanguageCodes());
		assertNotNull(TextTable.loadImage(2));
		assertNotNull(field("backgroundImage"));
		DataInputStream music = TextTable.openStream(6);
		assertEquals(0x4D546864, music.readInt()); // "MThd"
		// Streams are closed before the language loads; English then gives "Paused" for text 0x23.
		TextTable.closeStreams();
		TextTable.loadLanguage(0);
		assertEquals("Paused", TextTable.getText(0x23));
	}

	@Test
	public void formatFillsOneOrSeveralArguments() {
		start();
		assertEquals("Best: 40", TextTable.format(0x47, new String[] { "40" }));
		// Two arguments fill in order: 3, then 2.
		assertEquals("Entries: 3. Your place: 2.", TextTable.format(172, new String[] { "3", "2" }));
	}

	@Test
	public void spritesAnchorAndPlayOnce() {
		start();
		// The first level button sits left of and above the backdrop's centre, its shared anchor.
		AnimSprite button = new AnimSprite(0, new int[] { 3866839, 3866841, 3866837 });
		assertEquals(80, button.getX());
		assertEquals(58, button.getY());
		assertArrayEquals(new int[] { 0, 6, 6, 164, 92 }, new AnimSprite(1, 6750633).getRects()[0]);
		// A pressed page button plays its two 100 ms frames once.
		AnimSprite page = new AnimSprite(0, new int[] { 3735755, 3801294 });
		page.setFrame(1, false, false);
		// 150 ms is past the first 100 ms frame but short of 200; another 100 ms makes 250, past
		// both frames.
		page.update(150);
		assertFalse(page.isFinished());
		page.update(100);
		assertTrue(page.isFinished());
	}
}
