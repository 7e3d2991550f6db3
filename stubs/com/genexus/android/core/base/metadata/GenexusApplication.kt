// Stand-in for the app framework's application metadata, which no registry serves: the app's name
// and the address of its visual testing service, a setting.
package com.genexus.android.core.base.metadata

class GenexusApplication(val name: String, var visualTestingServer: String)
