package app.marker;

/** Marks the app's own collection types. */
public interface CollectionMarker {
}
