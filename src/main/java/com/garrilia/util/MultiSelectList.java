package com.garrilia.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A list that also keeps which of its items are selected. */
public class MultiSelectList<T> extends ArrayList<T>
{
    private final Set<T> selected = new HashSet<>();

    /** The given list may be null, giving an empty list. */
    public MultiSelectList(List<T> items)
    {
        if (items != null) {
            addAll(items);
        }
    }

    public boolean isSelected(T item)
    {
        return selected.contains(item);
    }

    public void setSelected(T item, boolean bSelected)
    {
        if (bSelected) {
            selected.add(item);
        } else {
            selected.remove(item);
        }
    }

    public void setSelected(T item)
    {
        setSelected(item, true);
    }

    public void selectAll()
    {
        selected.addAll(this);
    }

    public void deselectAll()
    {
        selected.clear();
    }

    /** The selected items, in list order, each once. */
    public List<T> getSelectedItems()
    {
        Set<T> items = new LinkedHashSet<>(this);
        items.retainAll(selected);
        return new ArrayList<>(items);
    }
}
