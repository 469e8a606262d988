/*
 * Checks TextUtil's line wrapping and height measurement against the small proportional font,
 * which the class setup selects both for the expected values and inside TextUtil.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {

    private static Font font;

    @BeforeClass
    public static void device() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The test font and TextUtil's font must match, or the widths and heights expected below
        // would not line up with TextUtil's own measurements.
        TextUtil.setFont(Font.SIZE_SMALL);
    }

    @Test
    public void splitLinesBreaksWhereALineWouldGrowTooWideAndKeepsGivenBreaks() {
        // The limit is exactly the width of the first three words, so adding " four" exceeds it
        // and breaks there, while the given ~ before "five" is kept.
        String text = TextUtil.splitLines("one two three four~five", font.stringWidth("one two three"));
        assertEquals("one two three~four~five", text);
        // With a width limit of 10 the test expects every word to end up on its own line.
        String[] lines = TextUtil.splitLines("aaaa bbbb cccc dddd", 10).split("~");
        assertEquals(4, lines.length);
    }

    @Test
    public void measureHeightCountsTheTextsLines() {
        assertEquals(font.getHeight(), TextUtil.measureHeight(" "));
        assertEquals(3 * font.getHeight(), TextUtil.measureHeight("a~b~c"));
        assertTrue(TextUtil.getLineHeight() > 0);
    }
}
