/*
 * Percent-encodes a single string with Uri.encode.
 */
package com.fenvovia.lite

import android.net.Uri

object Esc { fun e(s:String): String = Uri.encode(s) }
