/*
 * Hashtable that maps every key of every supplied LabelIcon to that icon, so one icon can answer
 * to several keys.
 */
import java.util.Hashtable;

public final class LabelTable extends Hashtable {
    boolean hasImage = false;

    public LabelTable(LabelIcon[] labels) {
        if (labels == null) return;

        for (int i = 0; i < labels.length; i++) {
            LabelIcon label = labels[i];
            String[] keys = label.keys;
            // Set once any label has an icon; a null labels array leaves it false.
            hasImage |= (label.icon != null);

            for (int j = 0; j < keys.length; j++) {
                // A repeated key overwrites the earlier entry, so the last label wins.
                put(keys[j], label);
            }
        }
    }
}
