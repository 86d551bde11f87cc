/*
 * Pairs a set of label keys with an optional icon image, for lookup by key.
 */
import javax.microedition.lcdui.Image;

public final class LabelIcon {
    String[] keys;
    Image icon;

    public LabelIcon(String[] keys, Image icon) {
        this.keys = keys;
        this.icon = icon;
    }
}
