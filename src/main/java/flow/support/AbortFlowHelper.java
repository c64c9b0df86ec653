/*
 * Rethrows an AbortFlowException unless its owner is the given collector, so only that owner
 * absorbs it.
 */
package flow.support;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowHelper {

   public static final void rethrowIfForeign(AbortFlowException exception, FlowCollector owner) {
      if (exception.owner != owner) {
         throw exception;
      }
   }

}
