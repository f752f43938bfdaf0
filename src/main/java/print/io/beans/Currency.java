package print.io.beans;

/**
 * The currency prices are asked and shown in.
 */
public class Currency {

    private final String code;

    public Currency(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
