/*
 * Plugin executor with an empty execute: every call is accepted and nothing happens.
 */
package com.galvetia.bizmob.view

import com.galvetia.bizmob.core.plugin.PluginExecutor

import json.*
import json.JsonObject2

internal class NoOpPluginHandlerTwo : PluginExecutor {
    override fun execute(pluginName: String, method: String, params: JsonObject2) = Unit
}
