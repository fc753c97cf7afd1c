package common;

/**
 * A section title in the search results list ("Brands", "Products", "Categories" or the recent
 * searches title). Header rows cannot be tapped.
 */
public class SectionHeaderItem implements SearchListItem {
    public String title;

    public SectionHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
