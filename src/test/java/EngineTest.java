/*
 * Checks Engine.insertAt on String and int arrays: the value lands at its index, or at the end
 * when the index is past the length.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EngineTest {

    @Test
    public void insertAtPutsTheValueAtItsIndexOrAtTheEndWhenPastIt() {
        String[] items = Engine.insertAt(new String[]{"a", "c"}, 1, "b");
        assertArrayEquals(new String[]{"a", "b", "c"}, items);
        assertArrayEquals(new String[]{"a", "b", "c", "d"}, Engine.insertAt(items, 4, "d"));
        assertArrayEquals(new int[]{1, 5}, Engine.insertAt(new int[]{1}, 2, 5));
    }
}
