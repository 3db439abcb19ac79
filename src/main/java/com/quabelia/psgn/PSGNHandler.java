/*
 * A success and a failure callback, each given a values map.
 */
package com.quabelia.psgn;

import java.util.HashMap;

public interface PSGNHandler {
	public void onComplete(HashMap<String,Object> values);

	public void onFail(HashMap<String,Object> values);
}
