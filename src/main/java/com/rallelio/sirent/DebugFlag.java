/*
 * Answers whether debug tracing is on; isEnabled always returns false and ignores its context.
 */
package com.rallelio.sirent;

import android.content.Context;

public class DebugFlag {
    /**
     * Flag to output debugging info
     */

    public Boolean isEnabled(Context context) {

        Boolean TRACE_FLAG = false;

        return TRACE_FLAG;

    }

}
