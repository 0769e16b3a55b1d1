/*
 * Holds one home-page bulletin from the server: picture URL, type code and text.
 */
package com.quavitro;

class FrontPageBulletinTable {
	
	public FrontPageBulletinTable ()  {
		
	}
	
	public String picUrl;
	public int bulletinType;
	public String content;
}
