/*
 * Runnable that writes the cart items and then the order items, which may be null, as two
 * Java-serialized objects to the app's private file, replacing what it held. The lists are copied
 * in the constructor, so changes made while the task waits to run are not written. Any
 * IOException, including an item that cannot be serialized, is logged rather than thrown.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.OrderItem;

/**
 * Saves the cart items, and the order items made from them, to the app's file {@link #FILE_NAME}.
 */
public class SaveCartTask implements Runnable {

	public static final String FILE_NAME = "cart";

	private static final Logger logger = new Logger(SaveCartTask.class);

	private final Context context;
	private final List<CartItem> cartItems;
	private final List<OrderItem> orderItems;

	public SaveCartTask(Context context, List<CartItem> cartItems, List<OrderItem> orderItems) {
		this.context = context;
		this.cartItems = new ArrayList<CartItem>(cartItems);
		this.orderItems = orderItems == null ? null : new ArrayList<OrderItem>(orderItems);
	}

	@Override
	public void run() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			out.writeObject(cartItems);
			// Whoever reads the file must read the two objects back in this order.
			out.writeObject(orderItems);
			out.close();
		}
		catch (IOException e) {
			logger.error("The cart was not saved: " + e);
		}
	}
}
