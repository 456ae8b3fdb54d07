/*
 * Keeps up to 20 released objects for reuse in a synchronized first-in, first-out Vector.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool
{
    private Vector pool;
    private int maxSize;


    public ObjectPool()
    {
        maxSize=20;
        pool=new Vector();
    }

    public final void release(Object obj)
    {
        synchronized(pool)
        {
            if(pool.size() >= maxSize)
            {
                // A full pool drops the released object instead of storing it.
                return;
            }

            pool.addElement(obj);
        }
    }


    public final Object acquire()
    {
        Object item=null;

        synchronized(pool)
        {
            if( pool.isEmpty() ==false)
            {
                item = pool.elementAt(0);
                pool.removeElementAt(0);
            }
        }

        // Null when the pool is empty.
        return item;
    }


}
