/*
 * Holds an optional resource difference id, which is null unless one is given.
 */
package com.genexus.android.uitesting.visual

data class SetResourceServiceResponse (val resourceDifferenceId: String? = null)
