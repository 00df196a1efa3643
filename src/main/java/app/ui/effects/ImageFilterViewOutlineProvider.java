package app.ui.effects;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.utils.widget.ImageFilterView;

public final class ImageFilterViewOutlineProvider extends ViewOutlineProvider {
    public final int type;
    public final ImageFilterView view;

    public ImageFilterViewOutlineProvider(ImageFilterView imageFilterView, int i) {
        super();
        this.type = i;
        this.view = imageFilterView;
    }

    @Override // android.view.ViewOutlineProvider
    public final void getOutline(View view, Outline outline) {
        // The outline always starts at 0,0 and takes the stored view's current size, so it follows
        // the view through size changes.
        switch (this.type) {
            case 0:
                ImageFilterView imageFilterView = this.view;
                int strokeWidth = imageFilterView.getWidth();
                int strokeHeight = imageFilterView.getHeight();
                // Type 0 scales the radius with the shorter side. For example, a 100×40 view with
                // round percent 1.0 gets radius 20, which fully rounds the short ends.
                float min = Math.min(strokeWidth, strokeHeight) * imageFilterView.getRoundPercent() * 0.5f;
                outline.setRoundRect(0, 0, strokeWidth, strokeHeight, min);
                return;
            default:
                // Any other type passes the round value straight through as the corner radius.
                ImageFilterView imageFilterView2 = this.view;
                outline.setRoundRect(0, 0, imageFilterView2.getWidth(), imageFilterView2.getHeight(), imageFilterView2.getRound());
                return;
        }
    }
}
