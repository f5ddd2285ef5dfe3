package app.edit.edge;

/**
 * Provides access to the editor's view and settings.
 */
public interface EditorContext
{
    /**
     * Signals a change.
     *
     * @param change The change
     */
    void onEdgeChanged(EditorEvent change);

    /**
     * The view that receives overlays, key listeners and repaints.
     */
    EditorView getView();

    /**
     * Settings of the mode manager.
     */
    ModeManager getSettings();

    /**
     * Sets the mode manager that works on this context's view.
     */
    void setModeManager(ModeManager manager);
}
