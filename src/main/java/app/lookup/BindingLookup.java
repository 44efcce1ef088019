package app.lookup;

/**
 * Сервис поиска связывания по классу
 */
public interface BindingLookup {

	/**
	 * находит {@link Binding} объект для данного класса
	 */
	Binding findBinding(Class<?> clz);
	
}
