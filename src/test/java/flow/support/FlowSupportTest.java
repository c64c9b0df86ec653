/*
 * Tests, from Java, the helpers around Kotlin flows and coroutines. An abort exception passes
 * through when it belongs to the given collector and is rethrown for any other collector, and a
 * failure context answers lookups from the context it wraps. Shared markers keep fixed symbols.
 */
package flow.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

import org.junit.Test;

public class FlowSupportTest {

    @Test
    public void abortIsRethrownOnlyForAnotherOwner() {
        FlowCollector owner = (value, continuation) -> null;
        AbortFlowException abort = new AbortFlowException(owner);
        AbortFlowHelper.rethrowIfForeign(abort, owner);
        try {
            // A different lambda is a different collector, so the same exception instance comes
            // back out.
            AbortFlowHelper.rethrowIfForeign(abort, (value, continuation) -> null);
            fail();
        } catch (AbortFlowException e) {
            assertSame(abort, e);
        }
    }

    @Test
    public void failureContextDelegatesAndTheMarkersStand() {
        CoroutineContext io = Dispatchers.getIO();
        FailureContext context = new FailureContext(new IllegalStateException(), io);
        assertSame(io, context.get(ContinuationInterceptor.Key));
        // Removing the interceptor key leaves an empty context, and adding an empty one returns
        // the dispatcher itself rather than the wrapper.
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(ContinuationInterceptor.Key));
        assertSame(io, context.plus(EmptyCoroutineContext.INSTANCE));
        // A fold whose function ignores every element returns the initial value.
        assertEquals("x", context.fold("x", (acc, element) -> acc));

        assertSame(EmptyCoroutineContext.INSTANCE, NoOpContinuation.instance.getContext());
        NoOpContinuation.instance.resumeWith("ignored");
        assertEquals(0, EmptyArrays.emptyHandlers.length);
        assertEquals("NULL UNINITIALIZED DONE", SuspendMarkers.nullMarker.symbol + " " + SuspendMarkers.uninitializedMarker.symbol
                + " " + SuspendMarkers.doneMarker.symbol);
    }
}
