/**
 * The key events waiting for the screens. Rows are {key, -1002 pressed or -1003 released, passes
 * handled}; a screen adds one to the last value on each pass that looks at the row.
 */
public class EventLoop {

    public static int[][] events = new int[0][];

    public static synchronized void keyPressed(int key) {
        int[][] rows = new int[events.length + 1][];
        System.arraycopy(events, 0, rows, 0, events.length);
        rows[events.length] = new int[]{key, -1002, 0};
        events = rows;
    }

    // A release marks the key's pressed row; a key pressed before the last clear is not kept.
    public static synchronized void keyReleased(int key) {
        for (int i = 0; i < events.length; i++) {
            if (events[i][0] == key && events[i][1] == -1002) {
                events[i][1] = -1003;
            }
        }
    }

    public static synchronized void clear() {
        events = new int[0][];
    }

    // Drops the released rows that a screen has already handled.
    public static synchronized void compact() {
        int kept = 0;
        for (int i = 0; i < events.length; i++) {
            if (events[i][1] != -1003 || events[i][2] == 0) {
                kept++;
            }
        }
        int[][] rows = new int[kept][];
        kept = 0;
        for (int i = 0; i < events.length; i++) {
            if (events[i][1] != -1003 || events[i][2] == 0) {
                rows[kept++] = events[i];
            }
        }
        events = rows;
    }
}
