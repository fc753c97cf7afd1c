package common;

/**
 * A row of the search results list: either a section header or a search item. Both kinds sit in
 * the same list, and the adapter tells them apart with isSection().
 */
public interface SearchListItem {
    boolean isSection();
}
