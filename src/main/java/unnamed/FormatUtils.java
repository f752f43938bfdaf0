package unnamed;

import java.util.Locale;

import print.io.beans.Currency;

/**
 * Formats texts and prices for display.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Joins the non-empty parts with spaces.
     */
    public static String concat(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (TextUtil.isNotEmpty(part)) {
                text.append(text.length() == 0 ? "" : " ").append(part);
            }
        }
        return text.toString();
    }

    /**
     * @return e.g. "$4.99" for USD; other currencies as the code and a space, e.g. "EUR 4.99"
     */
    public static String formatPrice(Currency currency, double price) {
        String amount = String.format(Locale.US, "%.2f", price);
        return "USD".equals(currency.getCode()) ? "$" + amount : currency.getCode() + " " + amount;
    }
}
