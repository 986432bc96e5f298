/*
 * Lets a row's view holder be handed to its owner to begin a drag.
 */
package app.drawer;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    abstract void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
