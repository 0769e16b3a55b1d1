package com.quavitro.db;

import java.util.Map;

public class Coupon {
	public String traderName;
	public String couponName;
	public String couponUrl;
	public String compressCouponUrl;
	/**
	 * A price of -1 leaves the price line out of the coupon list rows (putListText).
	 */
	public Double originalPrice;
	public Double presentPrice;
	public String couponSummary;
	public String expiredDate;

	/**
	 * Puts a coupon list row's text into item: "name", and "info1"/"info2" for the prices. A price
	 * of -1 leaves its key out, so that line of the row stays empty.
	 */
	public void putListText(Map<String, Object> item) {
		item.put("name", traderName + ": " + couponName);
		if (originalPrice != -1) {
			item.put("info1", "原价：" + originalPrice + "   ");
		}
		if (presentPrice != -1) {
			item.put("info2", "现价:" + presentPrice);
		}
	}
}
