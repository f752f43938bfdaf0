package unnamed;

import print.io.beans.cart.CartItem;

/**
 * The cart item being edited: set before the customize screen opens, null for a new design.
 */
public class EditSession
{
	public static CartItem cartItem;
}
