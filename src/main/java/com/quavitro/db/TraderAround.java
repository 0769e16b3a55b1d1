/*
 * Plain holder for one nearby shop's name, address, specialty, distance and link.
 */
package com.quavitro.db;

public class TraderAround {
	public String shopName;
	public String shortAddress;
	public String shopSpecial;
	public double distance;
	public String shopUrl;
}
