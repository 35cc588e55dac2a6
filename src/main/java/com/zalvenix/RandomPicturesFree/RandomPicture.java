package com.zalvenix.RandomPicturesFree;

public class RandomPicture {
	// the Picture URL
	public String PictureURL;
	// the Picture Height
	public int PictureH;
	// the Picture Width
	public int PictureW;
	
	public String getPictureOrientation() {
		// get the Pictures orientation (L = LandScape  P = Portrait  S = Square)
		
		String strPicOrie = "";
		// Width and height default to 0, so a picture with no size set reports "S".
		if( PictureH == PictureW ){
			strPicOrie = "S";
		}else if( PictureH >= PictureW ){
			strPicOrie = "P";
		}else{
			strPicOrie = "L";
		}
		    		
		return strPicOrie;
	}
	
    public RandomPicture(String strURL) {

    	PictureURL = strURL;
    }
    
    public RandomPicture() {

    }

}
