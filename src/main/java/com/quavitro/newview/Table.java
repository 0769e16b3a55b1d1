/*
 * Holds one grid entry's name and URL, filled from the service's JSON.
 */
package com.quavitro.newview;

class Table {
	public String name;
	public String url;
}
