package app.lookup;

/**
 * Связывание, которое находит {@link BindingLookup}
 */
public interface Binding {
}
