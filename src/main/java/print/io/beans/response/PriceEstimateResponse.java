package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * The price estimate answer: whether the order's coupon applied and what it saves.
 */
public class PriceEstimateResponse {

	private final boolean hadCouponApply;
	private final PriceInfo couponSavings;

	public PriceEstimateResponse(JSONObject json) {
		hadCouponApply = json.optBoolean("HadCouponApply");
		couponSavings = new PriceInfo(json.optJSONObject("CouponSavings"));
	}

	public boolean isHadCouponApply() {
		return hadCouponApply;
	}

	public PriceInfo getCouponSavings() {
		return couponSavings;
	}
}
