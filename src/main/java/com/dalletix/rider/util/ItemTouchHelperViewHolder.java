package com.dalletix.rider.util;

/**
 * A list row that shows when it is picked up and dropped by an ItemTouchHelper drag.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
