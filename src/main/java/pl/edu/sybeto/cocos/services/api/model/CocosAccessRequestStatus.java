/*
 * State of an access request.
 */
package pl.edu.sybeto.cocos.services.api.model;

public enum CocosAccessRequestStatus {
    PENDING, ACCEPTED, REJECTED
}
