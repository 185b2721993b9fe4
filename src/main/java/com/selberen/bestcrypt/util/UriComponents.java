/*
 * Stores a Uri as Gson JSON of its scheme, path and "nature_parameter" query value, and rebuilds
 * one from that JSON through Utils.buildFromPath, which uses only the path and the query value.
 * Gson reads and writes the private fields by reflection.
 */
package com.selberen.bestcrypt.util;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UriComponents {
	private String scheme;
	private String path;
	private String queryParameter;

	private UriComponents(String scheme, String path, String queryParameter){
		this.scheme = scheme;
		this.path = path;
		this.queryParameter = queryParameter;
	}

	private String getScheme(){
		return scheme;
	}

	private String getPath(){
		return path;
	}

	private String getQueryParameter(){
		return queryParameter;
	}

	private String getSerialized(){
		return new Gson().toJson(this);
	}


	public static String getSerializedUri(Uri uri){
		UriComponents object = new UriComponents(uri.getScheme(), uri.getPath(), uri.getQueryParameter("nature_parameter"));
		return object.getSerialized();
	}


	public static Set<String> getSerializedUris(Set<Uri> uris){
		// Components that serialize to equal JSON strings collapse into one entry, so the result
		// can be smaller than the input.
		Set<String> serializedUris = new HashSet<>(uris.size());
		Iterator<Uri> uriIterator = uris.iterator();
		UriComponents object;

		while (uriIterator.hasNext()){
			Uri uri = uriIterator.next();
			object = new UriComponents(uri.getScheme(), uri.getPath(), uri.getQueryParameter("nature_parameter"));
			serializedUris.add(object.getSerialized());
		}

		return serializedUris;
	}

	public static Uri getUriFromSerialized(String serialized){
		Uri uri = null;
		UriComponents object;

		try{
			// Null input yields a null object and so a null Uri. Malformed JSON or a failing
			// rebuild throws, the exception is caught below, and the method returns null.
			object = new Gson().fromJson(serialized, UriComponents.class);
			if(object == null) return null;
			uri = Utils.buildFromPath(object.getPath(), object.getQueryParameter());
		}catch (Exception e){
			e.printStackTrace();
		}

		return uri;
	}
}
