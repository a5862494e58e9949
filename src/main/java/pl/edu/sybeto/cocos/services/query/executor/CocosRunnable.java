package pl.edu.sybeto.cocos.services.query.executor;

/**
 * Query task that can also validate its query before running.
 */
public interface CocosRunnable extends Runnable {

	/**
	 * In the client implementation this only runs EXPLAIN against the simulation's database.
	 */
	void validateQuery();

}
