package com.peltevex.utils

import java.net.URLEncoder

class LogSanitizer {
    /**
     * Only the two-character text backslash-r and backslash-n is removed, in either case; real CR
     * and LF survive and URLEncoder turns them into %0D and %0A.
     */
    fun sanitize(logText:String):String {
        var s = logText;
        // remove literal "\r" and "\n" escape sequences
        s = s.replace("\\r","",ignoreCase = true)
        s = s.replace("\\n","",ignoreCase = true)
        // URL Encode
        return URLEncoder.encode(s, "UTF-8")
    }

}
