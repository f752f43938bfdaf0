/*
 * Keeps cart items in the list passed in, which addItem and removeItem change in place. Totals are
 * worked out again from the items on each call.
 */
package print.io.beans.cart;

import java.util.List;

/**
 * The shopping cart: its items, and the coupon code with the discount it gives.
 */
public class Cart {

    private final List<CartItem> items;
    private String couponCode;
    private double discountAmount;

    public Cart(List<CartItem> items) {
        this.items = items;
    }

    public List<CartItem> getItems() {
        return items;
    }

    public void addItem(CartItem item) {
        items.add(item);
    }

    public void addItem(CartItem item, int position) {
        items.add(position, item);
    }

    /**
     * Returns the removed item; a position outside the list throws IndexOutOfBoundsException.
     */
    public CartItem removeItem(int position) {
        return items.remove(position);
    }

    /**
     * @return the items' prices times their quantities
     */
    public double getTotal() {
        // For example, 2.5 times 4 plus 10 times 1 gives 20.
        double total = 0;
        for (CartItem item : items) {
            total += item.getPrice() * item.getQuantity();
        }
        return total;
    }

    public double getTotalWithDiscount() {
        // Clamped at 0: a total of 20 with a discount of 25 gives 0, not -5.
        return Math.max(0, getTotal() - discountAmount);
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
