package com.galvetia.bizmob.view

/** The app's web page fragment: the framework's WebViewFragment. */
typealias BaseWebFragment = app.fragment.WebViewFragment
