/*
 * Callback that EventHandler.firePageChange invokes with the new page position.
 */
package com.fendabex.peltevex.event;

public interface IPageChangeListener {
    void onPageChange(int position);
}
