/*
 * Collects pairs of tutorial type and view id into the deque that Tutorial.showTutorials consumes
 * item by item.
 */
package com.welrerex.lightshot.ui.tutorial;

import java.util.ArrayDeque;

import lombok.NonNull;

public class TutorialQueue {

    private ArrayDeque<Item> items = new ArrayDeque<>();

    public TutorialQueue addItem(@NonNull Tutorial.TutorialType type,
                                 @NonNull int resId) {
        if (type == null) throw new NullPointerException("type");

        // push inserts at the head, so items come out in reverse: addItem(A).addItem(B) shows B
        // first, then A.
        items.push(new Item(type, resId));

        return this;
    }

    /**
     * Returns the live deque rather than a copy, so polling it during the chain empties this queue
     * as well.
     */
    public ArrayDeque<Item> build() {
        return items;
    }

    public static class Item {
        private final Tutorial.TutorialType type;
        private final int resId;

        public Item(Tutorial.TutorialType type, int resId) {
            this.type = type;
            this.resId = resId;
        }

        public Tutorial.TutorialType getType() {
            return type;
        }

        public int getResId() {
            return resId;
        }
    }
}
