/*
 * Defines three named Symbol constants usable as sentinels for null, uninitialized and done
 * states.
 */
package flow.support;

import kotlinx.coroutines.internal.Symbol;

public abstract class SuspendMarkers {

   public static final Symbol nullMarker = new Symbol("NULL");

   public static final Symbol uninitializedMarker = new Symbol("UNINITIALIZED");

   public static final Symbol doneMarker = new Symbol("DONE");

}
