package print.io.beans;

import java.io.Serializable;

import print.io.beans.productvariants.Address;

/**
 * What the payment screen is handed about the shipping: where to, its price and the order's total.
 */
public class ShipInfo implements Serializable {

    private Address shipToAddress;
    private double shippingPrice;
    private String total;

    public void setShipToAddress(Address shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public void setShippingPrice(double shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
