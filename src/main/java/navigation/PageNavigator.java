package navigation;

/**
 * Navigation controls shown with a paged view.
 */
public interface PageNavigator {

    /** Shows the controls for the page at index. */
    void show(int index);

    void hide();
}
