package de.evlator.share;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Fields and constructor are package-private, so only de.evlator.share code can create and fill
 * it.
 */
public class ShareContext {
	Bitmap picture;
	File pictureFile;
	File tmpPicture;
	String pictureUrl;
	String text;
	String externalLink;
	String detailText;
	String title;
	ShareType shareType;
	ShareAdapter adapter;
	boolean forgetLogin;
	
	ShareContext() {}
}
