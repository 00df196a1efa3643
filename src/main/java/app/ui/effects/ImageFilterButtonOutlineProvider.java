package app.ui.effects;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.utils.widget.ImageFilterButton;

public final class ImageFilterButtonOutlineProvider extends ViewOutlineProvider {
    public final int type;
    public final ImageFilterButton button;

    public ImageFilterButtonOutlineProvider(ImageFilterButton imageFilterButton, int i) {
        super();
        this.type = i;
        this.button = imageFilterButton;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        // The outline always starts at 0,0 and takes the stored button's current size, so it
        // follows the button through size changes.
        switch (this.type) {
            case 0:
                ImageFilterButton imageFilterButton = this.button;
                int strokeWidth = imageFilterButton.getWidth();
                int strokeHeight = imageFilterButton.getHeight();
                // Type 0 scales the radius with the shorter side. For example, a 100×40 button
                // with round percent 1.0 gets radius 20, which fully rounds the short ends.
                float min = Math.min(strokeWidth, strokeHeight) * imageFilterButton.getRoundPercent() * 0.5f;
                outline.setRoundRect(0, 0, strokeWidth, strokeHeight, min);
                return;
            default:
                // Any other type passes the round value straight through as the corner radius.
                ImageFilterButton imageFilterButton2 = this.button;
                outline.setRoundRect(0, 0, imageFilterButton2.getWidth(), imageFilterButton2.getHeight(), imageFilterButton2.getRound());
                return;
        }
    }
}
