/*
 * Callback type with success, error and update hooks, each taking any number of results.
 */
package com.dalmeria.zap;

public abstract class CallbackListener {
	abstract public void onSuccess(Object... results);
	abstract public void onError(Object... results);
	abstract public void onUpdate(Object... results);
}
