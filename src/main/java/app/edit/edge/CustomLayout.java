package app.edit.edge;

/** An edge drawn as a polyline that carries the name of a custom configuration and its user data. */
public class CustomLayout extends EdgeLayout {
    private String configuration;
    private Object userData;

    public CustomLayout() {
    }

    public CustomLayout(CustomLayout l) {
        super(l);
        configuration = l.configuration;
        // The copy shares userData with l; the object is not duplicated.
        userData = l.userData;
    }

    @Override
    public EdgeLayout copy(EdgeLayout el) {
        // Any other kind of layout copies as a plain EdgeLayout, without configuration or user
        // data.
        return el instanceof CustomLayout ? new CustomLayout((CustomLayout) el) : super.copy(el);
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
