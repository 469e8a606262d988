import javax.microedition.lcdui.Font;

// The fonts (size and style of the device's fonts), text colours and music of the game.
public class Palette {

    public static final int[] fonts = {Font.SIZE_SMALL, Font.SIZE_SMALL | Font.STYLE_BOLD};
    public static final int[] colors = {0x000000};
    public static final String[] tracks = {"music.mid"};
}
