/*
 * Kind of query a listing asks for; ALL covers every kind.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

public enum CocosQueryType {
    ANON, USER, TABLE, FILE, ALL
}
