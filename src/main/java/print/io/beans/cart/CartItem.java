/*
 * Bundles a designed product with its variant, design, colour, preview path, quantity and unit
 * price. Because it is Serializable, whole items go into the list of cart items that
 * ActivitySideMenu reads back from the saved cart file. The design's bitmaps are transient in
 * LayerImageContainer, so only which photo each layer holds is written. Cart.getTotal multiplies
 * price by quantity, so quantity is the only pricing value that can change after creation.
 */
package print.io.beans.cart;

import java.io.Serializable;
import java.util.ArrayList;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;

/**
 * A designed product in the cart, with the photos it was made from.
 */
public class CartItem implements Serializable {

    private final Product product;
    private final ProductVariant productVariant;
    private CustomizeProduct customizeProduct;
    private final int selectedColor;
    private final String productImage;
    private int quantity;
    /**
     * The unit price is fixed at creation; Cart totals multiply it by the current quantity, so 3.0
     * times 2 gives 6.0.
     */
    private final double price;
    /**
     * Both start as empty lists, so the getters return null only if a setter stored null.
     */
    private ArrayList<String> selectedPhotosNames = new ArrayList<>();
    private ArrayList<String> selectedPhotosJson = new ArrayList<>();

    /**
     * @param productImage the path of the design's preview image
     * @param pieces how many pieces one item holds; not used in pricing
     */
    public CartItem(Product product, ProductVariant productVariant, CustomizeProduct customizeProduct, int selectedColor,
                    String productImage, int quantity, double price, int pieces) {
        this.product = product;
        this.productVariant = productVariant;
        this.customizeProduct = customizeProduct;
        this.selectedColor = selectedColor;
        this.productImage = productImage;
        this.quantity = quantity;
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * product must not be null, because this method and getProductName both dereference it.
     */
    public int getProductId() {
        return product.getId();
    }

    public String getProductName() {
        return product.getName();
    }

    public ProductVariant getProductVariant() {
        return productVariant;
    }

    public CustomizeProduct getCustomizeProduct() {
        return customizeProduct;
    }

    public void setCustomizeProduct(CustomizeProduct customizeProduct) {
        this.customizeProduct = customizeProduct;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public String getProductImage() {
        return productImage;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public ArrayList<String> getSelectedPhotosNames() {
        return selectedPhotosNames;
    }

    /**
     * Stores the given list itself in place of the initially empty one, so later changes to the
     * caller's list show through.
     */
    public void setSelectedPhotosNames(ArrayList<String> selectedPhotosNames) {
        this.selectedPhotosNames = selectedPhotosNames;
    }

    public ArrayList<String> getSelectedPhotosJson() {
        return selectedPhotosJson;
    }

    public void setSelectedPhotosJson(ArrayList<String> selectedPhotosJson) {
        this.selectedPhotosJson = selectedPhotosJson;
    }
}
