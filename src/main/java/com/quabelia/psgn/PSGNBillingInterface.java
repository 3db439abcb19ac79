/*
 * Four billing callbacks, each given a map of values describing the outcome.
 */
package com.quabelia.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {
	public void onSuccess(HashMap<String,Object> values);

	public void onFail(HashMap<String,Object> values);

	public void onRestore(HashMap<String,Object> values);

	public void onCancel(HashMap<String,Object> values);
}
