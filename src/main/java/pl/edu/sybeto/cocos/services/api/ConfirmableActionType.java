/*
 * Kinds of actions confirmed through a mailed token; each needs a definition in the action map.
 */
package pl.edu.sybeto.cocos.services.api;

public enum ConfirmableActionType {
    REGISTRATION, PASSWORD_RESET
}
