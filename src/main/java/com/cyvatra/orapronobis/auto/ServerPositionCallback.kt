package com.cyvatra.orapronobis.auto

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.SettableFuture

/** Resolves the cold-start position from the server's resume position, falling back to the contract's start. */
class ServerPositionCallback(
    private val future: SettableFuture<Double>,
    private val contract: NativeQueueContract,
) : FutureCallback<Long?> {
    override fun onSuccess(resumePositionS: Long?) {
        future.set(
            FaceServicePolicy.decideColdStartPosition(
                contract.form,
                null,
                contract.startPositionS,
                resumePositionS?.toDouble(),
            )
        )
    }
    override fun onFailure(t: Throwable) { future.set(contract.startPositionS) }
}
