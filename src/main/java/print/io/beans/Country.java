/*
 * Wraps a country code and names it in English through Locale, for example "US" gives "United
 * States".
 */
package print.io.beans;

import java.util.Locale;

/**
 * The country the order ships to.
 */
public class Country {

    private final String code;

    public Country(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return new Locale("", code).getDisplayCountry(Locale.US);
    }
}
