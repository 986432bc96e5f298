package navigation;

/**
 * The navigator of screens that show no navigation controls of their own.
 */
public class DefaultPageNavigator implements PageNavigator {

    @Override
    public void show(int index) {
    }

    @Override
    public void hide() {
    }
}
