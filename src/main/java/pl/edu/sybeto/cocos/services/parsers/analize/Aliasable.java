/*
 * Pairs a value with the alias it is known by in a query, with both fixed at construction.
 */
package pl.edu.sybeto.cocos.services.parsers.analize;

public class Aliasable<T> {
	private final String alias;
	private final T content;

	public Aliasable(String alias, T content) {
		super();
		this.alias = alias;
		this.content = content;
	}

	public String getAlias() {
		return alias;
	}

	public T getContent() {
		return content;
	}

}
