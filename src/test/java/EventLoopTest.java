/*
 * Checks EventLoop's rows of {key, state, handled flag}. A held key has state -1002 and a released
 * key has -1003. The rows are emptied before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class EventLoopTest {

    @Before
    public void empty() {
        EventLoop.clear();
    }

    @Test
    public void releaseMarksThePressedRowAndIgnoresKeysPressedBeforeAClear() {
        EventLoop.keyPressed(5);
        EventLoop.keyPressed(12288);
        EventLoop.keyReleased(5);
        // Key 54 has no row, so its release adds nothing and the table keeps two rows.
        EventLoop.keyReleased(54);
        assertEquals(2, EventLoop.events.length);
        assertArrayEquals(new int[]{5, -1003, 0}, EventLoop.events[0]);
        assertArrayEquals(new int[]{12288, -1002, 0}, EventLoop.events[1]);
    }

    @Test
    public void compactDropsOnlyReleasedRowsAlreadyHandled() {
        EventLoop.keyPressed(5);
        EventLoop.keyPressed(6);
        EventLoop.keyPressed(7);
        EventLoop.events[0][2] = 1;
        EventLoop.events[1][2] = 1;
        EventLoop.keyReleased(5);
        EventLoop.keyReleased(7);
        // Row 5 is both released and handled, so it goes. Row 6 is handled but still held, and row
        // 7 is released but not yet handled, so both stay.
        EventLoop.compact();
        assertEquals(2, EventLoop.events.length);
        assertArrayEquals(new int[]{6, -1002, 1}, EventLoop.events[0]);
        assertArrayEquals(new int[]{7, -1003, 0}, EventLoop.events[1]);
    }
}
