/*
 * Lazily creates a single shared instance on the first getInstance call.
 */
package unnamed;

public final class PageFactory
{
    private static PageFactory instance;

    private PageFactory()
    {
    }

    public static PageFactory getInstance()
    {
        if(instance == null)
            instance = new PageFactory();
        return instance;
    }
}
