package com.telnonex.support;

/**
 * General queuing class. The queue can optionally be fixed or expandable.
 * If the queue is fixed then adding to a full queue will throw an
 * <code>IllegalStateException</code>. If the queue is expandable it will
 * grow as required.
 * 
 */
public class Queue
{
    /**
     * This is a circular buffer. headPos and tailPos are both -1 when empty. Otherwise they index
     * the oldest and newest elements, and the queue is full when the slot after tailPos is
     * headPos.
     */
    private Object[] elements;
    private final boolean fixed;
    private int tailPos, headPos;
	
	/**
	 * Create a new queue.
     * @param isFixed <code>true</code> if the queue should be fixed size.
     * @param size The initial size of queue.
	 */
	public Queue(boolean isFixed, int size)
	{
	    if (size <= 0)
        {
            throw new IllegalArgumentException("Queue size must be positive");
        }
	    
        fixed = isFixed;
        elements = new Object[size];
		tailPos = -1;
		headPos = -1; //empty queue
	}

	/**
	 * Add an object to the queue.
	 */
	public void add(Object element)
	{
		int tempPos = getNextPosition(tailPos);
		// This is the full case: the next slot would overwrite the oldest element.
		if (tempPos == headPos)
		{
			if (fixed)
            {
                throw new IllegalStateException("Queue is full");
            }
			growQueue();
			// growQueue leaves tailPos on the last stored element
			tailPos = getNextPosition(tailPos);
		}
		else
		{
			tailPos = tempPos;
		}
		elements[tailPos] = element;
		if (headPos == -1)
        {
            headPos = tailPos;
        }
	}
	
	private void growQueue()
	{
	    int size = elements.length;
	    // The size grows by half of the current size. For example, 4 grows to 8 - 2 = 6, and 1
	    // grows to 2.
	    int newSize = (size << 1) - (size >> 1);
        Object[] newElements = new Object[newSize];
        
        // This is only called when full, so the two copies unroll the ring into order starting at
        // index 0. That leaves headPos 0 and tailPos size-1.
        int midPoint = size - headPos;
        System.arraycopy(elements, headPos, newElements, 0, midPoint);
        System.arraycopy(elements, 0, newElements, midPoint, headPos);
        
        headPos = 0;
        tailPos = size - 1;
        elements = null;
        elements = newElements;
	}
	
	private int getNextPosition(int position)
	{
	    int temp = position + 1;
	    if (temp == elements.length)
        {
            return 0;
        }
	    return temp;
	}
	
	/**
	 * Returns <code>true</code> if there are more elements in the queue.
	 */
	public boolean hasMoreItems()
	{
		return headPos != -1;
	}

	/**
	 * Returns <code>true</code> if the queue is full.
	 */
	public boolean isFull()
	{
		int temp = tailPos + 1;
		if (temp == elements.length)
        {
            temp = 0;
        }
		return (temp == headPos);
	}

	/**
	 * Return the next object from the queue.
	 */
	public Object getNext()
	{
		if (!hasMoreItems())
        {
            return null;
        }
		Object next = elements[headPos];
		if (headPos == tailPos)
        {
			headPos = tailPos = -1; // empty queue
        }
		else
        {
            headPos = getNextPosition(headPos);
        }
        
		return next;
	}

	/**
	 * Returns all the elements in the queue in sequential order in the included
     * <code>buffer</code> 
	 * 
	 * @param buffer The buffer to flush the queue into. 
	 * @return The number of objects added to the <code>buffer</code>.
	 */	
	public int getAll(Object[] buffer)
	{
        int size = elements.length;
        int currentHeadPos = headPos;
        int currentTailPos = tailPos;
        int count = 0;
        if ((currentHeadPos >= 0) && (currentTailPos >= 0))
        {
            if (currentHeadPos <= currentTailPos)
            {
                count = currentTailPos - currentHeadPos + 1;
                System.arraycopy(elements, currentHeadPos, buffer, 0, count);
                headPos = tailPos = -1; // empty queue
            }
            else
            {
                // This is the wrapped case. For example, with size 6, head 4 and tail 1, count is
                // 1 + 6 - 4 + 1 = 4.
                count = (currentTailPos + size) - currentHeadPos + 1;
                int temp = size - currentHeadPos;
                System.arraycopy(elements, currentHeadPos, buffer, 0, temp);
                System.arraycopy(elements, 0, buffer, temp, currentTailPos + 1);
                headPos = tailPos = -1; // empty queue
            }
        }
        
        return count;
	}

	/**
	 * Clean up.
	 */
	public void cleanUp()
	{
        for (int i = elements.length - 1; i >= 0; i--)
        {
            elements[i] = null;
        }
        
        elements = null;
	}

}
