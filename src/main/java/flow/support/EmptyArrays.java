/*
 * Shares one zero-length Continuation array so callers need not allocate empty ones.
 */
package flow.support;

import kotlin.coroutines.Continuation;

public abstract class EmptyArrays {

   public static final Continuation[] emptyHandlers = new Continuation[0];

}
