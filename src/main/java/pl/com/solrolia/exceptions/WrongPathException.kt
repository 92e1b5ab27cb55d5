/*
 * Exception subclass with no message or cause, identified only by its type.
 */
package pl.com.solrolia.exceptions

class WrongPathException : Exception()
