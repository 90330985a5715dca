/*
 * Callback that receives one operation's outcome as an FSResult.
 */
package com.veltavia.sdk.api;

import com.veltavia.sdk.model.FSResult;

public interface VeltaViaCallback<T> {
    void onResult(FSResult<T> result);
}
