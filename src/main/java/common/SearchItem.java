package common;

/**
 * One brand, product or category in the search results list, as the search and trends replies
 * give it. logo is the full image URL.
 */
public class SearchItem implements SearchListItem {
    public String categoryName;
    public String dealCount;
    public String id;
    public String type;
    public String dtype;
    public String click;
    public String dealId;
    public String logo;

    public SearchItem(String categoryName, String dealCount, String id, String type, String dtype,
                      String click, String dealId, String logo) {
        this.categoryName = categoryName;
        this.dealCount = dealCount;
        this.id = id;
        this.type = type;
        this.dtype = dtype;
        this.click = click;
        this.dealId = dealId;
        this.logo = logo;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
