/*
 * Abstract contract: accepts tests a frame, and select maps it to continuations.
 */
package flow.support;

import kotlin.coroutines.Continuation;

public abstract class Selector {
   public abstract boolean accepts(Object frame);

   public abstract Continuation[] select(Object frame);
}
