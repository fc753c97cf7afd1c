package common;

/**
 * One promoted deal as PromotionalOffersList shows it. The constructor takes the values in the
 * order the list reads them from the viewPromotedDeals reply.
 */
public class Deal {
    private String type, title, brand, price, days, microTime, image, dealId, productId, dealPrice;

    /**
     * @param type      "seed" for a seed deal, anything else for a product deal
     * @param brand     the discount text shown on the card (may be "")
     * @param days      the remaining days text (kept, not shown)
     * @param microTime the time left in milliseconds, as text
     * @param dealPrice "0" when the deal has no separate deal price
     */
    public Deal(String type, String title, String brand, String price, String days, String microTime,
                String image, String dealId, String productId, String dealPrice) {
        this.type = type;
        this.title = title;
        this.brand = brand;
        this.price = price;
        this.days = days;
        this.microTime = microTime;
        this.image = image;
        this.dealId = dealId;
        this.productId = productId;
        this.dealPrice = dealPrice;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDiscount() {
        return brand;
    }

    public String getPrice() {
        return price;
    }

    /** Milliseconds left, as text; the list parses it with Long.parseLong. */
    public String getTimeLeft() {
        return microTime;
    }

    public String getImage() {
        return image;
    }

    public String getDealId() {
        return dealId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDealPrice() {
        return dealPrice;
    }
}
