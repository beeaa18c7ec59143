/**
 * Dynamic list of objects growing dynamically without
 * predetermined upper bound.
 */
public final class ObjectList
{

	/**
     * List data.
     */
    private Object[] items;
    
    /**
     * Number of entries in list.
     */
    private int count;
    
    /**
     * Capacity is at least 1, so growth by count + 1 always leaves room.
     */
    public ObjectList(int capacity){
        items = new Object[capacity > 0 ? capacity : 1];
    }
    
    public ObjectList(){
        this(10);
    }
    
    /**
     * Increases the list capacity if needed.
     * @param addSize Required capacity.
     */
    private void ensureCapacity(int addSize){
        // Grows to exactly addSize. Appends pass count + 1, so each append to a full list copies
        // all count elements.
        if(addSize <= items.length) return;
        // Reserves the space by creating a new array of data.
        Object[] old = items;
        items = new Object[addSize];
        System.arraycopy(old, 0, items, 0, count);
    }
    
    /**
     * Returns the number of elements of list.
     */
    public final int size(){
        return count;
    }
    
    /**
     * Whether the list has no elements.
     */
    public final boolean isEmpty(){
        return (count == 0);
    }
    
    /**
     * Swaps two elements.
     * @param i
     * @param j 
     */
    public final void swap(int i, int j){
    	// Indices are checked only against the array length, not against count.
    	Object x = items[i];
    	items[i] = items[j];
    	items[j] = x;
    }
    
    /**
     * Returns whether the list contains the object.
     * @param o
     */
    public final boolean contains(Object o){
        return (indexOfFrom(o, 0) >= 0);
    }
    
    /**
     * Returns the index of the found element, if not found then -1.
     * @param o Object for finding
     */
    public final int indexOf(Object o){
        return indexOfFrom(o, 0);
    }
    
    /**
     * Returns the index of the found element, if not found then -1.
     * @param o Object for finding
     * @param fromIndex Not used; the search always starts at 0.
     */
    public final int indexOfFrom(Object o, int fromIndex){
        // fromIndex is ignored. equals is called on every stored element, so slots below count
        // must be non-null. add rejects null, but insert and setFirst do not.
        for (int i = 0; i < count; i++)
            if (items[i].equals(o)) return i; 
        return -1;
    }
    
    /**
     * Returns the object with given index.
     * @param index Index between {@code 0} and {@code size()-1}, inclusive.
     */
    public final Object get(int index){
        // Only the array length is checked, so an index from count up to the capacity returns
        // null.
        return items[index];
    }
    
    /**
     * Returns the first element in list.
     */
    public final Object first(){
        // Returns null on an empty list rather than throwing.
        return items[0];
    }
    
    /**
     * Returns the last element in list.
     */
    public final Object peek(){
    	if(count > 0)
    		return items[count-1];
    	return null;
    }
    
    /**
     * Removes element in given index.
     * @param index The index of the element to delete.
     */
    public final Object removeAt(int index){
        // An index at or past count returns null and leaves the list unchanged. A negative index
        // is not checked.
        if(index >= count) return null;
        int numToMove = count - index - 1;
        Object result = items[index];
        // Shifts the tail left by one. With count 5 and index 1, elements 2..4 move to 1..3.
        if (numToMove > 0)
            System.arraycopy(items, index+1, items, index, numToMove);
        count--;
        // Clears the freed last slot so the removed object can be collected.
        items[count] = null;
        return result;
    }
    
    /**
     * Removes an element from end.
     */
    public final Object pop(){
        if(count > 0) {
            Object o = items[--count];
            items[count] = null; // lets the object be collected
            return o;
        }
        return null;
    }
    
    /**
     * Sets the first object in the list; an empty list gets size one.
     * @param o
     * @param index Not used.
     */
    public final void setFirst(Object o, int index){
        // An empty list grows to size one. Otherwise count stays the same and slot 0 is
        // overwritten.
        if(0 >= count){
            if(0 == count){
                count ++;
            } else throw new ArrayIndexOutOfBoundsException(0 + " > " + count);
        }
        items[0] = o;
    }
    
    /**
     * Insert an exist object into the list in certain index.
     * @param o The object which will be inserted to list.
     * @param index The index of position at which the object is inserted.
     */
    public final void insert(Object o, int index){
        // index == count appends. A larger index throws before anything changes.
        if(index > count)
            throw new ArrayIndexOutOfBoundsException(index + " > " + count);
        if(count == items.length)
            ensureCapacity(count + 1);
        // Shifts count - index elements right by one to open the slot.
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = o;
        count += 1;
    }
    
    /**
     * Adds a new object to the end of the list.
     */
    public final void add(Object elem){
    	if(elem == null) 
    		throw new IllegalArgumentException("Illegal null object");
        if(count == items.length)
            ensureCapacity(count + 1);
        items[count++] = elem;
    }
    
    /**
     * Appends an entire list of objects to the end of this list.
     * @param list The list contains objects that is added to this.
     */
    public final void addAll(ObjectList list){
    	if(list == null) 
    		throw new IllegalArgumentException("Illegal null object");
        // If list is this list, numNew is read before count changes, so its contents are appended
        // once.
        int numNew = list.count;
        if((count + numNew) > items.length)
            ensureCapacity(count + numNew);
        System.arraycopy(list.items, 0, items, count,numNew);
        count += numNew;
    }
    
    /**
     * Finds and removes element.
     * @param o
     */
    public final Object remove(Object o){
        Object obj; // Result of method.
        int index; // Index of object to be removed.       
        if((index = indexOfFrom(o, 0)) >= 0)
            obj = removeAt(index);
        else
            obj = null;
        return obj;
    }
    
    /**
     * Removes all of elements in list. The list is empty then.
     */
    public final void clear(){
        // Nulls only the used slots; capacity is kept.
        for(int i = count; --i >= 0;) items[i] = null;
        count = 0;
    }
}
