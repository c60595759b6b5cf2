package br.com.gradeti.fwk.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for the framework's generics helper.
 */
public final class Generics {

	private Generics() {
	}

	/**
	 * The class that the object's class, or the nearest superclass declaring one, binds to its first
	 * type argument; a parameterized argument gives its raw class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getTypeArgument(Object object) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (arg instanceof ParameterizedType) {
					arg = ((ParameterizedType) arg).getRawType();
				}
				if (arg instanceof Class) {
					return (Class<T>) arg;
				}
			}
		}
		throw new IllegalArgumentException("No type argument bound by " + object.getClass().getName());
	}
}
