/*
 * Keeps a first-in, first-out queue in an array. head indexes the oldest item and tail the next
 * free slot. dequeue advances head and nulls the old slot. When tail reaches the array end,
 * enqueue first slides the live items to the front if head has moved, and grows the array by one
 * slot only when nothing was dequeued.
 */
package unnamed;

public final class ObjectQueue
{
    private Object[] items;
    private int tail;
    private int head;

    public ObjectQueue()
    {
        this(10);
    }

    public ObjectQueue(int capacity)
    {
        items = new Object[capacity];
    }

    public final void enqueue(Object obj)
    {
        if (obj == null)
            throw new IllegalArgumentException("Illegal null object");

        if (tail == items.length)
        {
            if (head != 0)
            {
                // For example, with capacity 4, head 2 and tail 4, the two live items move to
                // slots 0 and 1 and tail becomes 2.
                System.arraycopy(items, head, items, 0, tail - head);
                tail -= head;
                head = 0;
            }
            else if ((tail + 1) > items.length)
            {
                Object[] arr = items;
                // Grows by a single slot, so a queue that is never drained copies its array on
                // every enqueue once full.
                items = new Object[tail + 1];
                System.arraycopy(arr, head, items, head, tail - head);
            }
        }
        items[tail++] = obj;
    }

    public final Object peekAt(int pos)
    {
        // pos is relative to the oldest item. Positions past the last item return null.
        return pos + head < tail ? items[pos + head] : null;
    }

    public final Object peek()
    {
        return peekAt(0);
    }

    public final Object dequeue()
    {
        if (head == tail)
            return null;

        Object o = items[head];
        items[head++] = null;
        return o;
    }

    public final int size()
    {
        return tail - head;
    }

    public final boolean isEmpty()
    {
        return tail == head ? true : false;
    }

    public final int capacity()
    {
        return items.length;
    }

    public final void clear()
    {
        while (tail > head)
            items[--tail] = null;
        // Rewinds both indexes so the whole array is free again.
        head = 0;
        tail = 0;
    }

    public final String toString()
    {
        int size = size() - 1;

        StringBuffer sb = new StringBuffer();
        sb.append("off:").append(head).append("   limit:").append(tail);
        sb.append("\n[");

        for (int i = 0; i <= size; i++)
        {
            sb.append(items[i + head]);
            if (i < size)
                sb.append(", ");
        }

        sb.append("]");
        return sb.toString();
    }

}
