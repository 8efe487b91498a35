package app.collection;

import app.marker.CollectionMarker;
import java.util.Collection;

/**
 * Declares no members, so concrete subclasses must implement every raw Collection method.
 */
public abstract class AbstractItemCollection implements Collection, CollectionMarker
{
}
