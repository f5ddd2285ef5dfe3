package layout.edge;

/**
 * A label whose placement is defined by a label model.
 */
public interface LabelLayout extends LabelSource {

    /**
     * Returns the label model of the label.
     */
    public DefaultLayerer getLabelModel();

}
