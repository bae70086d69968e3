package com.galvetia.bizmob.core.plugin;

import org.json.JSONObject;

/**
 * Each plugin gets the action name, the raw params string and a redirect object.
 */
public interface PluginExecutor {
	// 모든 플러그인에서 이 메소드를 구현해야 합니다.
	public void execute(String action, String params, JSONObject redirectObject);
}
