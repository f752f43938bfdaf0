package unnamed;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import print.io.beans.productvariants.OrderItem;

/**
 * The order being placed: its items, handed from the shipment review to payment, and the background work on it,
 * run one task at a time.
 */
public final class OrderSession {

	public static List<OrderItem> orderItems;

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private OrderSession() {
	}

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
