/*
 * Checks only that both converters return null for text that is not their kind of playlist,
 * including a flat playlist given to the season converter.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Both formats are read in SerialActivityTest, as the app reads them. */
public class SourcesConvertTest {
	
	@Test
	public void textThatIsNoPlaylistGivesNull() {
		assertNull(SourcesConvert.SimpleConvertUppod("<html>Страница не найдена</html>"));
		assertNull(SourcesConvert.SerialuNetConvert("<html>Страница не найдена</html>"));
		// An Uppod playlist has no seasons.
		assertNull(SourcesConvert.SerialuNetConvert("{\"playlist\":[{\"comment\":\"Серия 1\",\"file\":\"http://video.example/1.mp4\"}]}"));
	}
}
