package br.com.ixvarix.printerproxy.agent.config;

/**
 * Base class for repository objects.
 *
 * @param <T> The object type this repository returns.
 */
public abstract class AbstractRepository<T> {

	/**
	 * Reads an object from the repository, given its primary key.
	 * 
	 * @param id The primary key.
	 * @return The object with given primary key, or null if no object is found.
	 */
	public abstract T read(Object id);

	/**
	 * Persists an object in the repository.
	 * 
	 * @param data The object.
	 */
	public abstract void write(T data);
	
	/**
	 * Removes an object from the repository.
	 * 
	 * @param id The object's primary key.
	 */
	public abstract void remove(Object id);

}
