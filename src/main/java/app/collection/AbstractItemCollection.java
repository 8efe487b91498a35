/*
 * Empty abstract base; subclasses must implement every raw, untyped Collection method themselves.
 */
package app.collection;

import java.util.Collection;
import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class AbstractItemCollection implements Collection, KMappedMarker
{
}
