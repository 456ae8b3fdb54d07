package unnamed;

/**
 * It declares no members, so instanceof checks alone tell the root container apart.
 */
public interface RootElementContainer extends ElementContainer {
	// Marker interface
}
