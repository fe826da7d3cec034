package com.zenvetra.nixsensor_lib;

import java.util.LinkedList;

/**
 * A list that keeps only the latest maxSize elements: adding to a full list drops the oldest.
 */
public class BoundedList<E> extends LinkedList<E> {
    private final int maxSize;

    public BoundedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}
