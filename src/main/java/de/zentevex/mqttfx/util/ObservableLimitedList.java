package de.zentevex.mqttfx.util;

import java.util.Collection;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ModifiableObservableListBase;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * An observable list that holds at most a given number of elements. Adding past the limit drops
 * the oldest (first) elements, in the same change as the add. With an extractor, changes inside
 * the elements are reported as update changes.
 *
 * @param <E> the element type
 */
public class ObservableLimitedList<E> extends ModifiableObservableListBase<E> {

    private final int limit;
    private final ObservableList<E> elements;
    private long throughput;
    /**
     * Nesting depth of add calls on this list; only the outermost one trims.
     */
    private int addDepth;

    public ObservableLimitedList(int limit) {
        this.limit = limit;
        this.elements = FXCollections.observableArrayList();
    }

    public ObservableLimitedList(int limit, Callback<E, Observable[]> extractor) {
        this.limit = limit;
        this.elements = FXCollections.observableArrayList(extractor);
        // Only the update changes of the backing list are passed on; adds and removes are reported
        // by this list itself.
        this.elements.addListener((ListChangeListener<E>) change -> {
            while (change.next()) {
                if (change.wasUpdated()) {
                    // Reported at the same indexes, since this list holds exactly the backing
                    // list's elements in the same order.
                    beginChange();
                    for (int i = change.getFrom(); i < change.getTo(); i++) {
                        nextUpdate(i);
                    }
                    endChange();
                }
            }
        });
    }

    /**
     * @return the number of elements added since the list was created, dropped ones included
     */
    public long getThroughput() {
        return throughput;
    }

    @Override
    public void add(int index, E element) {
        limited(() -> {
            ObservableLimitedList.super.add(index, element);
            return null;
        });
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return limited(() -> ObservableLimitedList.super.addAll(c));
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return limited(() -> ObservableLimitedList.super.addAll(index, c));
    }

    /**
     * Runs the add operation as one change and drops the oldest elements once the outermost add
     * is done, so adds that call other adds do not shift their own insert positions.
     */
    private <T> T limited(Supplier<T> addOperation) {
        beginChange();
        addDepth++;
        try {
            T result = addOperation.get();
            // Example: limit 3, list [a, b, c]; addAll([d, e]) first gives [a, b, c, d, e], then
            // drops a and b to [c, d, e], all in one change.
            if (addDepth == 1) {
                dropOldest();
            }
            return result;
        } finally {
            // Also runs when the add throws, e.g. for a bad index, so depth and change nesting
            // stay balanced.
            addDepth--;
            endChange();
        }
    }

    private void dropOldest() {
        if (size() > limit) {
            // Removes the indexes from 0 up to size - limit; a limit of 0 empties the list after
            // every add.
            remove(0, size() - limit);
        }
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        elements.add(index, element);
        // Counts every inserted element; set and remove leave throughput unchanged.
        throughput++;
    }

    @Override
    protected E doSet(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return elements.remove(index);
    }
}
