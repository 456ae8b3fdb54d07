package unnamed;

/**
 * Callback pair for focus moves and selection changes on a component.
 */
public interface ActionCompletionListener {
    void onItemFocused(UiComponent uiComponent);

    void onSelectionChanged(UiComponent uiComponent);
}
