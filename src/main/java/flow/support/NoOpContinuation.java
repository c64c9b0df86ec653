/*
 * Supplies a single Continuation that reports the empty coroutine context and ignores every result
 * it is resumed with.
 */
package flow.support;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class NoOpContinuation implements Continuation {

   /**
    * Only instance, since the constructor is private.
    */
   public static final NoOpContinuation instance = new NoOpContinuation();

   private static final CoroutineContext emptyContext;

   @Override
   public CoroutineContext getContext() {
      return emptyContext;
   }

   @Override
   public void resumeWith(Object result) {
   }

   private NoOpContinuation() {
   }

   static {
      emptyContext = EmptyCoroutineContext.INSTANCE;
   }
}
