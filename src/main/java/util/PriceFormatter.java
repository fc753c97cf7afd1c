package util;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats the saving on a deal: the MRP minus the offer price, as an Indian rupee amount such as
 * "₹50.00". A price that is not a number gives "", which the callers treat as no discount.
 */
public class PriceFormatter {

    Context context;

    public PriceFormatter(Context context) {
        this.context = context;
    }

    public String getDiscount(String mrp, String price) {
        try {
            double discount = Double.parseDouble(mrp.trim()) - Double.parseDouble(price.trim());
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
            return format.format(discount);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }
}
