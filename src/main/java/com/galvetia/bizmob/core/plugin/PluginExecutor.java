package com.galvetia.bizmob.core.plugin;

import org.json.JSONObject;

/**
 * Each listener gets the type ("callback", "error" or "event"), the callback name and the result.
 */
public interface PluginExecutor {
	// 모든 플러그인에서 이 메소드를 구현해야 합니다.
	public void execute(String type, String callback, JSONObject result);
}
