/*
 * Wraps an upstream Flow so that collecting it hands the caller's collector to upstream inside a
 * UaFlowCollector.
 */
package com.appodeal.ads.services.ua;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class UaFlow implements Flow {

    public final Flow upstream;

    public UaFlow(Flow upstream) {
        this.upstream = upstream;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        // The continuation passes straight through, so upstream resumes the caller directly.
        Object result = this.upstream.collect(new UaFlowCollector(collector), continuation);
        // This follows the suspend calling convention: a COROUTINE_SUSPENDED marker from upstream
        // is passed back so the caller resumes later; otherwise collection finished and Unit is
        // returned.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
