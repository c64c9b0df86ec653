/*
 * Pairs a coroutine context with a recorded Throwable. Every CoroutineContext operation forwards
 * unchanged to the delegate, so the wrapper only adds the public failure field.
 */
package flow.support;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FailureContext implements CoroutineContext {

   public final Throwable failure;

   private final CoroutineContext delegate;

   public FailureContext(Throwable failure, CoroutineContext delegate) {
      this.failure = failure;
      this.delegate = delegate;
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return this.delegate.fold(initial, operation);
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return this.delegate.get(key);
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      // The delegate's result is returned as is, so the failure field does not carry into the
      // combined context.
      return this.delegate.plus(context);
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return this.delegate.minusKey(key);
   }
}
