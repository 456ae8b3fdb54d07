package unnamed;

/**
 * This class implements the Quicksort algorithm using the Tokens
 * compareTo as the ordering metric.
 *
 */
public final class ArraySorter
{

    /**
     * Sorts the specified range of the array into ascending order
     */
    public static void sort(Object[] tokens, int left, int right)
    {
        // Sorts the range left..right inclusive in place. Every element must be a Token. The last
        // element is the pivot and both halves recurse, so already sorted input recurses about
        // once per element.
        if (right <= left)
        {
            return;
        }

        int i = left - 1;
        int j = right;

        Object temp_obj;

        // Partition array around the last element
        for (;;)
        {
            i++;

            // The scan from the left always stops at the pivot itself, and the scan from the right
            // stops at left.
            if (((Token) tokens[i]).compareTo((Token) tokens[right]) >= 0)
            {
                Token v;
                do
                {
                    v = (Token) tokens[right];
                    j--;
                }
                while (v.compareTo((Token) tokens[j]) < 0 && j != left);

                if (i >= j)
                {
                    temp_obj = tokens[i];
                    tokens[i] = tokens[right];
                    tokens[right] = temp_obj;

                    sort(tokens, left, i - 1);
                    sort(tokens, i + 1, right);
                    return;
                }

                temp_obj = tokens[i];
                tokens[i] = tokens[j];
                tokens[j] = temp_obj;
            }
        }
    }

}
