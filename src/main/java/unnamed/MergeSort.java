/*
 * Sorts a Vector with a comparator by top-down merge sort, building new vectors at each level and
 * only reading the input. A vector of 0 or 1 elements comes back as the same object rather than a
 * copy.
 */
package unnamed;

import java.util.Vector;

public final class MergeSort
{
    public static Vector mergeSort(Vector list, Comparator comparator)
    {
        // Base case: 0 or 1 elements are already sorted.
        if (list.size() <= 1)
        {
            return list;
        }

        // Example: 5 elements give middle 2, so left gets indices 0-1 and right gets 2-4.
        int middle = list.size() / 2;

        Vector left = new Vector();
        for (int i = 0; i < middle; i++)
        {
            left.addElement(list.elementAt(i));
        }

        Vector right = new Vector();
        for (int i = middle; i < list.size(); i++)
        {
            right.addElement(list.elementAt(i));
        }

        left = mergeSort(left, comparator);
        right = mergeSort(right, comparator);

        return merge(left, right, comparator);
    }

    public static Vector merge(Vector left, Vector right, Comparator comparator)
    {
        Vector result = new Vector();

        int leftCount = 0;
        int rightCount = 0;

        while (leftCount < left.size() && rightCount < right.size())
        {
            Object leftObject = left.elementAt(leftCount);
            Object rightObject = right.elementAt(rightCount);

            switch (comparator.compare(leftObject, rightObject))
            {
                // Ties take the left element first, which keeps equal elements in their input
                // order.
                case -1:
                case 0:
                    result.addElement(leftObject);
                    leftCount++;
                    break;

                case 1:
                    result.addElement(rightObject);
                    rightCount++;
                    break;

                // Only -1, 0 and 1 are handled; any other value is logged and advances neither
                // side.
                default:
                    AppLog.logError("The comparator returned an invalid result");
                    break;
            }
        }

        // One side is used up; the rest of the other side is already sorted and is appended as is.
        if (leftCount >= left.size())
        {
            for (int i = rightCount; i < right.size(); i++)
            {
                result.addElement(right.elementAt(i));
            }
        }
        else
        {
            for (int i = leftCount; i < left.size(); i++)
            {
                result.addElement(left.elementAt(i));
            }
        }

        return result;
    }
}
