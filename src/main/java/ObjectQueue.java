/**
 * FIFO queue of non-null objects in an array, where the live elements are always
 * elements[head..tail). enqueue writes at tail, and dequeue takes from head and nulls that slot.
 * When tail reaches the array end, the live elements move down to index 0 if head has advanced;
 * otherwise the array is replaced by one slot larger. dequeue and peek return null only when the
 * queue is empty, because null elements are rejected.
 */
final public class ObjectQueue
{
    // The elements of the Queue
    private Object[] elements;

    // Position where new elements are added
    private int tail;

    // Position of head element
    private int head;

    public ObjectQueue()//by default the queue size is 10
    {
        this(10);
    }

    public ObjectQueue (int size)
    {
        elements = new Object[size];
    }

    public final void enqueue (Object el)
    {
        if (el == null)
        {
            throw new IllegalArgumentException ("Illegal null object");
        }

        if (tail == elements.length)
        {
            if (head == 0)
            {
                // grow the array by one element
                int newlength = this.tail+1;
                // Growth is by one slot, so each enqueue into a full array with head 0 copies the
                // whole array (10, then 11, then 12).
                if( newlength > this.elements.length ){
                    Object[] Old = this.elements;
                    this.elements = new Object[newlength];
                    System.arraycopy(Old, this.head, this.elements, this.head, this.tail - this.head);

                }
            }
            else
            {
                // move elements down
                System.arraycopy (elements, head, elements, 0, tail - head);
                // With head 3 and tail 10, the 7 live elements move to 0..6 and tail becomes 7.
                tail -= head;
                head = 0;
            }
        }

        elements[tail++] = el;
    }

    public final Object peekAt (int idx)
    {
        // idx counts from the head; an index at or past the end returns null rather than throwing.
        if (idx + head < tail)
        {
            return elements[head + idx];
        }
        else
        {
            return null;
        }
    }

    public final Object peek ()
    {
        return peekAt(0);
    }

    public final Object dequeue ()
    {
        if (head == tail)
        {
            return null;
        }
        else
        {
           Object obj = elements[head];
           // The slot is nulled so the queue drops its reference. Freed slots before head are
           // reused only when a full array is compacted.
           elements[head++] = null;
           return obj;
        }
    }

    public final int size()
    {
        return tail - head ;
    }

    public final boolean isEmpty()
    {
        return (tail==head);
    }
    
    public final int capacity()
    {
        return elements.length;
    }
    public final void clear (){
        
        // Nulls every live slot before resetting both indices to 0.
        while (tail > head)
        {
            elements[--tail] = null;
        }
        head = 0;
        tail = 0;
    }

    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Prints head and tail, then the live elements in queue order.
        int n = size() -1;
        sb.append( "off:" ).append(head).append( "   limit:" ).append(tail);
        sb.append("\n[") ;
        for (int i = 0; i <= n; i++)
        {
            sb.append(elements[i+head]);
            if (i < n)
            {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
