/*
 * Stores every library setting as a plain mutable field with a default, exposed through a getter
 * and setter pair. PIO keeps one static instance that every caller shares, so a setter call
 * changes what later readers see. ActivitySideMenu reads the country, currency and language codes
 * from it on each request rather than caching them. Setters store the value as given, with no
 * validation.
 */
package print.io;

/**
 * The settings of the library, read by the screens and set by the app that hosts them.
 */
public class PIOConfig {

    /**
     * Whether photo sources are skipped: products go straight on, with no choice or info dialog.
     */
    private boolean photosourcesDisabled = false;

    /**
     * Coasters: 1 designs one duplicated photo, 4 four different photos; any other value lets the user choose.
     */
    private int coastersType = 0;

    private boolean showOptionsInCustomize = true;

    private boolean photoSourcesEnabledInCustomizeProduct = false;

    private boolean autoArrange = false;

    /**
     * Seconds the customize tooltip stays; -1 keeps it.
     */
    private int doubleTapBalloonVisibilityTime = 5;

    private boolean showPhotosInCustomize = true;

    private boolean helpButtonHiddenInCustomizeProduct = false;

    /**
     * The print server's base URL, ending with "/".
     */
    private String baseUrl = "http://127.0.0.1:8080/";

    /**
     * ActivitySideMenu.getCountry wraps this in a Country, whose getName resolves it through
     * Locale, so "US" gives "United States".
     */
    private String countryCode = "US";

    /**
     * ActivitySideMenu.getCurrency wraps this unchanged in a new Currency on each call.
     */
    private String currencyCode = "USD";

    /**
     * ActivitySideMenu.getLanguageCode returns this as is.
     */
    private String languageCode = "en";

    public boolean isPhotosourcesDisabled() {
        return photosourcesDisabled;
    }

    public void setPhotosourcesDisabled(boolean photosourcesDisabled) {
        this.photosourcesDisabled = photosourcesDisabled;
    }

    public int getCoastersType() {
        return coastersType;
    }

    /**
     * Any int is accepted, and only 1 and 4 pick a fixed layout, so 0 and 7 both leave the choice
     * to the user.
     */
    public void setCoastersType(int coastersType) {
        this.coastersType = coastersType;
    }

    public boolean isShowOptionsInCustomize() {
        return showOptionsInCustomize;
    }

    public void setShowOptionsInCustomize(boolean showOptionsInCustomize) {
        this.showOptionsInCustomize = showOptionsInCustomize;
    }

    public boolean isPhotoSourcesEnabledInCustomizeProduct() {
        return photoSourcesEnabledInCustomizeProduct;
    }

    public void setPhotoSourcesEnabledInCustomizeProduct(boolean photoSourcesEnabledInCustomizeProduct) {
        this.photoSourcesEnabledInCustomizeProduct = photoSourcesEnabledInCustomizeProduct;
    }

    public boolean isAutoArrange() {
        return autoArrange;
    }

    public void setAutoArrange(boolean autoArrange) {
        this.autoArrange = autoArrange;
    }

    public int getDoubleTapBalloonVisibilityTime() {
        return doubleTapBalloonVisibilityTime;
    }

    /**
     * Stored with no range check, so 0, and negatives other than -1, are kept as given.
     */
    public void setDoubleTapBalloonVisibilityTime(int doubleTapBalloonVisibilityTime) {
        this.doubleTapBalloonVisibilityTime = doubleTapBalloonVisibilityTime;
    }

    public boolean isShowPhotosInCustomize() {
        return showPhotosInCustomize;
    }

    public void setShowPhotosInCustomize(boolean showPhotosInCustomize) {
        this.showPhotosInCustomize = showPhotosInCustomize;
    }

    public boolean isHelpButtonHiddenInCustomizeProduct() {
        return helpButtonHiddenInCustomizeProduct;
    }

    public void setHelpButtonHiddenInCustomizeProduct(boolean helpButtonHiddenInCustomizeProduct) {
        this.helpButtonHiddenInCustomizeProduct = helpButtonHiddenInCustomizeProduct;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Stored as given, so callers must keep the trailing slash the field expects.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
