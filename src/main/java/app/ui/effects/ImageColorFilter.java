/*
 * Builds one Android ColorMatrix from four settings and applies it to an ImageView. Each setting
 * left at 1.0 is skipped. The others are combined in the order saturation, contrast, warmth,
 * brightness, each postConcat-ed after the previous one, and the view's filter is cleared when
 * none applies. matrixValues and tempMatrix are reused scratch storage, so apply must not run on
 * two threads at once.
 */
package app.ui.effects;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public final class ImageColorFilter {
    public final ColorMatrix colorMatrix = new ColorMatrix();
    public float contrast = 1.0f;
    public float warmth = 1.0f;
    public float brightness = 1.0f;
    public float saturation = 1.0f;
    public final float[] matrixValues = new float[20];
    public final ColorMatrix tempMatrix = new ColorMatrix();

    public final void apply(ImageView view) {
        this.colorMatrix.reset();
        boolean applied = false;
        // Saturation mixes each channel with a gray made from weights near 0.3, 0.587 and 0.114. A
        // value of 0 makes all three rows equal, giving gray, and 1 is the identity.
        if (this.saturation != 1.0f) {
            float sat = this.saturation;
            float invSat = 1.0f - sat;
            float R = 0.2999f * invSat;
            float G = 0.587f * invSat;
            float B = 0.114f * invSat;
            float[] fArr = this.matrixValues;
            fArr[0] = R + sat;
            fArr[1] = G;
            fArr[2] = B;
            fArr[3] = 0.0f;
            fArr[4] = 0.0f;
            fArr[5] = R;
            fArr[6] = G + sat;
            fArr[7] = B;
            fArr[8] = 0.0f;
            fArr[9] = 0.0f;
            fArr[10] = R;
            fArr[11] = G;
            fArr[12] = B + sat;
            fArr[13] = 0.0f;
            fArr[14] = 0.0f;
            fArr[15] = 0.0f;
            fArr[16] = 0.0f;
            fArr[17] = 0.0f;
            fArr[18] = 1.0f;
            fArr[19] = 0.0f;
            this.colorMatrix.set(this.matrixValues);
            applied = true;
        }
        if (this.contrast != 1.0f) {
            float c = this.contrast;
            // Contrast scales R, G and B by c with no offset, and alpha stays at 1.
            this.tempMatrix.setScale(c, c, c, 1.0f);
            this.colorMatrix.postConcat(this.tempMatrix);
            applied = true;
        }
        if (this.warmth != 1.0f) {
            float baseTemp = 5000.0f;
            // temp is 50 / warmth, in hundreds of kelvin. A non-positive warmth is treated as
            // 0.01, which gives a temp of 5000.
            float temp = baseTemp / (this.warmth <= 0.0f ? 0.01f : this.warmth) / 100.0f;
            float R2;
            float G2;
            if (temp > 66.0f) {
                double shifted = temp - 60.0f;
                R2 = (float) Math.pow(shifted, -0.13320475816726685d) * 329.69873f;
                G2 = (float) Math.pow(shifted, -0.07551484555006027d) * 288.12216f;
            } else {
                G2 = (float) Math.log(temp) * 99.4708f - 161.11957f;
                R2 = 255.0f;
            }
            float B2;
            if (temp < 66.0f) {
                B2 = temp > 19.0f ? (float) Math.log(temp - 10.0f) * 138.51773f - 305.0448f : 0.0f;
            } else {
                B2 = 255.0f;
            }
            // Each channel is clamped to 0..255 before dividing. A temp of 19 or less, meaning a
            // warmth above about 2.63, gives B 0 and removes blue entirely.
            float R3 = Math.min(255.0f, Math.max(R2, 0.0f));
            float G3 = Math.min(255.0f, Math.max(G2, 0.0f));
            float B3 = Math.min(255.0f, Math.max(B2, 0.0f));
            float rRef = 255.0f;
            float R02 = Math.min(255.0f, Math.max(rRef, 0.0f));
            // The reference color is what the same formulas give at temp 50, so a warmth of 1
            // would scale each channel by exactly 1.
            float G0 = Math.min(255.0f, Math.max((float) Math.log(50.0f) * 99.4708f - 161.11957f, 0.0f));
            float B0 = Math.min(255.0f, Math.max((float) Math.log(40.0f) * 138.51773f - 305.0448f, 0.0f));
            // Example: warmth 2 gives temp 25. R stays 255, G is about 159 and B about 70, against
            // references of 255, 228 and 206. That gives scales of 1, 0.70 and 0.34, a warmer
            // image.
            float rScale = R3 / R02;
            float gScale = G3 / G0;
            float bScale = B3 / B0;
            float[] fArr2 = this.matrixValues;
            fArr2[0] = rScale;
            fArr2[1] = 0.0f;
            fArr2[2] = 0.0f;
            fArr2[3] = 0.0f;
            fArr2[4] = 0.0f;
            fArr2[5] = 0.0f;
            fArr2[6] = gScale;
            fArr2[7] = 0.0f;
            fArr2[8] = 0.0f;
            fArr2[9] = 0.0f;
            fArr2[10] = 0.0f;
            fArr2[11] = 0.0f;
            fArr2[12] = bScale;
            fArr2[13] = 0.0f;
            fArr2[14] = 0.0f;
            fArr2[15] = 0.0f;
            fArr2[16] = 0.0f;
            fArr2[17] = 0.0f;
            fArr2[18] = 1.0f;
            fArr2[19] = 0.0f;
            this.tempMatrix.set(this.matrixValues);
            this.colorMatrix.postConcat(this.tempMatrix);
            applied = true;
        }
        // Brightness scales R, G and B by b. When b is 1.0 and no earlier step applied, the view's
        // filter is cleared instead.
        if (this.brightness != 1.0f) {
            float b = this.brightness;
            float[] fArr3 = this.matrixValues;
            fArr3[0] = b;
            fArr3[1] = 0.0f;
            fArr3[2] = 0.0f;
            fArr3[3] = 0.0f;
            fArr3[4] = 0.0f;
            fArr3[5] = 0.0f;
            fArr3[6] = b;
            fArr3[7] = 0.0f;
            fArr3[8] = 0.0f;
            fArr3[9] = 0.0f;
            fArr3[10] = 0.0f;
            fArr3[11] = 0.0f;
            fArr3[12] = b;
            fArr3[13] = 0.0f;
            fArr3[14] = 0.0f;
            fArr3[15] = 0.0f;
            fArr3[16] = 0.0f;
            fArr3[17] = 0.0f;
            fArr3[18] = 1.0f;
            fArr3[19] = 0.0f;
            this.tempMatrix.set(this.matrixValues);
            this.colorMatrix.postConcat(this.tempMatrix);
        } else if (!applied) {
            view.clearColorFilter();
            return;
        }
        view.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
    }
}
