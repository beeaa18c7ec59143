/*
 * Stores objects in a growable array, with size marking how many leading slots are in use. Slots
 * past size are set to null whenever items are removed or cleared. add and insert grow the array
 * by exactly one slot when it is full, so each append past capacity copies the whole array. add
 * and addAll reject null arguments.
 */
package unnamed;

public final class ObjectList
{
    private Object[] items;
    private int size;

    public ObjectList(int capacity)
    {
        // A capacity of zero or less still allocates one slot.
        this.items = new Object[capacity > 0 ? capacity : 1];
    }

    public ObjectList()
    {
        this(10);
    }

    private void ensureCapacity(int n)
    {
        if (n > items.length)
        {
            Object[] arr = items;
            items = new Object[n];
            // Only the first size entries are copied into the new array.
            System.arraycopy(arr, 0, items, 0, size);
        }
    }

    public final int size()
    {
        return size;
    }

    public final boolean isEmpty()
    {
        return (size == 0) ? true : false;
    }

    /**
     * Neither index is checked against size, only against the array length.
     */
    public final void swap(int i, int j)
    {
        Object temp = items[i];
        items[i] = items[j];
        items[j] = temp;
    }

    public final boolean contains(Object o)
    {
        return (indexOfFrom(o, 0) >= 0) ? true : false;
    }

    public final int indexOf(Object o)
    {
        return indexOfFrom(o, 0);
    }

    /**
     * Uses each stored item's equals to find the first match. Returns -1 when there is none.
     */
    public final int indexOfFrom(Object o, int iStart)
    {
        for (int i = 0; i < size; i++)
            if (items[i].equals(o)) return i;
        return -1;
    }


    /**
     * An index at or past size but within the array returns whatever that slot holds, with no
     * exception.
     */
    public final Object get(int i)
    {
        return items[i];
    }



    public final Object first()
    {
        return items[0];
    }

    public final Object last()
    {
        return (size > 0) ? items[size - 1] : null;
    }


    public final Object removeAt(int index)
    {
        // Indexes at or past size return null. A negative index fails on the array access.
        if (index >= size) return null;
        // This is the count of items after index that must shift left. For example, removing index
        // 1 from 5 items moves 3.
        int move = size - index - 1;
        Object ret = items[index];
        if (move > 0)
            System.arraycopy(items, index + 1, items, index, move);
        // Clears the vacated last slot so the array no longer references the removed item.
        items[--size] = null;
        return ret;
    }

    public final Object pop()
    {
        if (size > 0)
        {
            Object ret = items[--size];
            items[size] = null;
            return ret;
        }
        return null;
    }


    /**
     * On an empty list this puts o in slot 0 and makes the size 1. Otherwise it overwrites the
     * first item without shifting.
     */
    public final void placeFirst(Object o, int growth)
    {
        if (size <= 0)
        {
            if (size != 0)
                throw new ArrayIndexOutOfBoundsException(0 + " > " + size);
            ++size;
        }
        items[0] = o;
    }

    public final void insert(Object o, int index)
    {
        // index may equal size, which appends.
        if (index > size)
            throw new ArrayIndexOutOfBoundsException(index + " > " + size);

        if (size == items.length)
            ensureCapacity(size + 1);

        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = o;
        size++;
    }

    public final void add(Object o)
    {
        if (o == null)
            throw new IllegalArgumentException("Illegal null object");

        if (size == items.length)
            ensureCapacity(size + 1);

        items[size++] = o;
    }

    public final void addAll(ObjectList container)
    {
        if (container == null)
            throw new IllegalArgumentException("Illegal null object");

        ObjectList list = container;
        int tailPos = list.size;

        if (size + tailPos > items.length) ensureCapacity(size + tailPos);

        // Copies the other list's references, not the objects they point to.
        System.arraycopy(list.items, 0, items, size, tailPos);
        size += tailPos;
    }

    public final Object remove(Object o)
    {
        int index;
        if ((index = indexOfFrom(o, 0)) >= 0)
            return removeAt(index);
        return null;
    }

    public final void clear()
    {
        for (int i = size; --i >= 0; )
            items[i] = null;
        size = 0;
    }

}
