package com.quavitro.db;

public class Coupon {
	public String traderName;
	public String couponName;
	public String couponUrl;
	public String compressCouponUrl;
	/**
	 * A price of -1 leaves the price line out in both coupon list views.
	 */
	public Double originalPrice;
	public Double presentPrice;
	public String couponSummary;
	public String expiredDate;
}
