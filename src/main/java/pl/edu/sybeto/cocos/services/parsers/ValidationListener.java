package pl.edu.sybeto.cocos.services.parsers;

/**
 * Marks listeners that are executed only during validation.
 * 
 */
public interface ValidationListener {

}
