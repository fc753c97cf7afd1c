/*
 * Loads one asset typeface at construction, then walks a view tree depth-first and sets it on each
 * TextView leaf, reaching nested groups by recursion.
 */
package fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Sets one asset font on every TextView (buttons and edit fields included) of a view tree. */
public class FontApplier {

    private final Typeface typeface;

    public FontApplier(AssetManager assets, String assetPath) {
        typeface = Typeface.createFromAsset(assets, assetPath);
    }

    public void applyFont(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Groups are tested first, so a view that is both a ViewGroup and a TextView only has
            // its children styled.
            if (child instanceof ViewGroup) {
                applyFont((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
