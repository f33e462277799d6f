package com.brasavel.widget.wheel;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {

    int getItemsCount();

    /** The text of the item at index, 0 to getItemsCount() - 1. */
    String getItem(int index);
}
