/*
 * Keeps a row's DeviceItemBinding so each bind reuses the child views already found; the root
 * LinearLayout becomes the item view.
 */
package app.cysario;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DeviceItemBinding;

public final class DeviceViewHolder
extends RecyclerView.ViewHolder {
    public final DeviceItemBinding binding;

    public DeviceViewHolder(DeviceItemBinding deviceItemBinding) {
        super((LinearLayout) deviceItemBinding.root);
        this.binding = deviceItemBinding;
    }
}
