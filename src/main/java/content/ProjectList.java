package content;

import java.util.List;

/**
 * A list of names from a collection, such as its fonts.
 */
public class ProjectList {
    private final List<String> items;

    public ProjectList(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }
}
