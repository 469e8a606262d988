/**
 * The links of the main menu, from the MIDlet's properties Link-N-Name, Link-N-Prompt and
 * Link-N-URL, numbered from 1.
 */
public class LevelList {

    public static int count() {
        int n = 0;
        while (property(n, "URL") != null) {
            n++;
        }
        return n;
    }

    public static String getName(int i) {
        return property(i, "Name");
    }

    public static String getPrompt(int i) {
        return property(i, "Prompt");
    }

    public static String getLink(int i) {
        return property(i, "URL");
    }

    private static String property(int i, String key) {
        return AppLink.midlet.getAppProperty("Link-" + (i + 1) + "-" + key);
    }
}
