/*
 * Wraps the vector of directory entries parsed from one search response.
 */
package unnamed;

import java.util.Vector;

public final class SearchResults
{
    public Vector results;
}
