/*
 * Whether an executor is configured and running (UP) or no longer configured (DOWN).
 */
package pl.edu.sybeto.cocos.services.api.model.executor;

public enum CocosExecutorStatus {
    UP, DOWN
}
