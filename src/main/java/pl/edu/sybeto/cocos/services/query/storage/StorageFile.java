/*
 * Declares an empty public class with no fields or methods.
 */
package pl.edu.sybeto.cocos.services.query.storage;

public class StorageFile {
}
